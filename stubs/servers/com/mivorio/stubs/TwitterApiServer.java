/*
 * Stand-in for the Twitter REST API (1.1) that the Twitter screens reach through twitter4j: the
 * OAuth2 bearer token, statuses/user_timeline.json and search/tweets.json, answered on this machine
 * from the tweets in stubs/data/tweets.json. twitter4j is pointed at it by its own settings.
 */
package com.mivorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.JSONArray;
import twitter4j.JSONException;
import twitter4j.JSONObject;

public final class TwitterApiServer implements HttpHandler {
    /** The consumer key and secret pairs written in the two Twitter screens. */
    public static final Map<String, String> SCREEN_CREDENTIALS = new HashMap<>();
    static {
        SCREEN_CREDENTIALS.put("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        SCREEN_CREDENTIALS.put("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
    }

    private static final Pattern ENTITY = Pattern.compile("(?<!\\w)([@#])(\\w+)|https?://\\S+");

    /** Timeline and search requests allowed per window; past it they get limitStatus. */
    public volatile int budget = Integer.getInteger("stubs.twitter.budget", 180);
    /** 420 with Retry-After, or 429 with the x-rate-limit headers, as the API answers today. */
    public volatile int limitStatus = 420;
    public volatile int windowSeconds = Integer.getInteger("stubs.twitter.windowSeconds", 900);
    /** The path and query of every authorised timeline and search request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final Map<String, String> grants;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final List<JSONObject> tweets = new ArrayList<>(); // newest first
    private long windowStart;
    private int used;

    private TwitterApiServer(File data, Map<String, String> grants) throws IOException {
        this.grants = grants;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
            JSONArray list = json.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject user = list.getJSONObject(i);
                user.put("id_str", String.valueOf(user.getLong("id")));
                users.put(user.getString("screen_name").toLowerCase(Locale.US), user);
            }
            list = json.getJSONArray("tweets");
            Map<Long, JSONObject> byId = new HashMap<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                JSONObject original = entry.has("retweet_of") ? byId.get(entry.getLong("retweet_of")) : null;
                String text = original == null ? entry.getString("text")
                        : "RT @" + original.getJSONObject("user").getString("screen_name") + ": " + original.getString("text");
                JSONObject status = status(entry.getLong("id"), entry.getString("user"), entry.getString("created_at"), text);
                if (original != null) {
                    status.put("retweeted_status", original);
                }
                byId.put(status.getLong("id"), status);
                tweets.add(0, status);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Serves stubs/data/tweets.json, grants the screens' credentials and points twitter4j here. */
    public static TwitterApiServer start() throws IOException {
        return start(SCREEN_CREDENTIALS);
    }

    /** Grants a bearer token only to the given consumer key to secret pairs. */
    public static TwitterApiServer start(Map<String, String> grants) throws IOException {
        TwitterApiServer api = new TwitterApiServer(new File("stubs/data/tweets.json"), grants);
        String base = "http://127.0.0.1:" + api.server.getAddress().getPort() + "/";
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth2.tokenURL", base + "oauth2/token");
        // twitter4j would otherwise take the JVM's http.proxyHost (the file host) for itself.
        System.setProperty("twitter4j.http.proxyHost", "");
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a tweet by screenName, dated now, as the newest one; returns its id. */
    public synchronized long post(String screenName, String text) {
        long id = tweets.get(0).optLong("id") + 1;
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            tweets.add(0, status(id, screenName, format.format(new Date()), text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    private JSONObject status(long id, String screenName, String createdAt, String text) throws JSONException {
        // Entities here hold only hashtags, user mentions and urls; the real API also gives
        // symbols, and media where a tweet has them.
        JSONObject entities = new JSONObject().put("hashtags", new JSONArray())
                .put("user_mentions", new JSONArray()).put("urls", new JSONArray());
        Matcher m = ENTITY.matcher(text);
        while (m.find()) {
            JSONArray indices = new JSONArray().put(m.start()).put(m.end());
            if (m.group(1) == null) {
                String url = m.group();
                // A link is kept as written, with the same url and expanded_url and a display_url
                // that only loses its scheme, whereas the real API wraps links in t.co and
                // shortens display_url.
                entities.getJSONArray("urls").put(new JSONObject().put("url", url).put("expanded_url", url)
                        .put("display_url", url.replaceFirst("^https?://", "")).put("indices", indices));
            } else if (m.group(1).equals("#")) {
                entities.getJSONArray("hashtags").put(new JSONObject().put("text", m.group(2)).put("indices", indices));
            } else {
                JSONObject user = users.get(m.group(2).toLowerCase(Locale.US));
                entities.getJSONArray("user_mentions").put(new JSONObject().put("screen_name", m.group(2))
                        .put("name", user != null ? user.getString("name") : m.group(2))
                        .put("id", user != null ? user.getLong("id") : -1).put("indices", indices));
            }
        }
        // A status has only these fields, with source always web and lang always en; the real API
        // adds counts such as retweet_count and favorite_count and many more.
        return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("created_at", createdAt)
                .put("text", text).put("source", "web").put("truncated", false).put("lang", "en")
                .put("user", users.get(screenName.toLowerCase(Locale.US))).put("entities", entities);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(readAll(exchange), StandardCharsets.UTF_8);
        }
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        try {
            synchronized (this) {
                if (path.equals("/oauth2/token")) {
                    token(exchange, auth, params);
                } else if (!path.equals("/1.1/statuses/user_timeline.json") && !path.equals("/1.1/search/tweets.json")) {
                    error(exchange, 404, 34, "Sorry, that page does not exist");
                } else if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                    error(exchange, 401, 89, "Invalid or expired token.");
                } else {
                    requests.add(exchange.getRequestURI().toString());
                    if (withinBudget(exchange)) {
                        list(exchange, path.endsWith("tweets.json"), params);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void token(HttpExchange exchange, String auth, Map<String, String> params) throws IOException, JSONException {
        String secret = null;
        if (auth.startsWith("Basic ") && "client_credentials".equals(params.get("grant_type"))) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            String key = URLDecoder.decode(pair[0], "UTF-8");
            secret = pair.length > 1 && grants.containsKey(key) ? URLDecoder.decode(pair[1], "UTF-8") : null;
            if (secret != null && !secret.equals(grants.get(key))) {
                secret = null;
            }
        }
        if (secret == null) {
            error(exchange, 403, 99, "Unable to verify your credentials");
            return;
        }
        // Each granted request gets a new random token and all of them stay valid while the server
        // runs, whereas the real endpoint hands back the app's one outstanding token.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, new JSONObject().put("token_type", "bearer").put("access_token", token).toString());
    }

    /**
     * One window and one counter cover user_timeline and search together, unlike the real API,
     * which limits each endpoint on its own; the x-rate-limit headers also go out here only on a
     * refused request, while the real API sends them on every answer.
     */
    private boolean withinBudget(HttpExchange exchange) throws IOException, JSONException {
        long now = System.currentTimeMillis();
        if (now >= windowStart + windowSeconds * 1000L) {
            windowStart = now;
            used = 0;
        }
        if (used < budget) {
            used++;
            return true;
        }
        long reset = windowStart + windowSeconds * 1000L;
        if (limitStatus == 429) {
            exchange.getResponseHeaders().set("x-rate-limit-limit", String.valueOf(budget));
            exchange.getResponseHeaders().set("x-rate-limit-remaining", "0");
            exchange.getResponseHeaders().set("x-rate-limit-reset", String.valueOf(reset / 1000));
            error(exchange, 429, 88, "Rate limit exceeded");
            return false;
        }
        exchange.getResponseHeaders().set("Retry-After", String.valueOf((reset - now + 999) / 1000));
        error(exchange, 420, 420, "Enhance Your Calm");
        return false;
    }

    private void list(HttpExchange exchange, boolean search, Map<String, String> params) throws IOException, JSONException {
        long sinceId = params.containsKey("since_id") ? Long.parseLong(params.get("since_id")) : 0;
        long maxId = params.containsKey("max_id") ? Long.parseLong(params.get("max_id")) : Long.MAX_VALUE;
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : search ? 15 : 20;
        String screenName = String.valueOf(params.get("screen_name"));
        // Search is a plain match here: each whitespace-separated term of q, lowercased, must
        // occur in the tweet text, so operators the real search understands, such as OR or from:,
        // count as literal text.
        String[] terms = String.valueOf(params.get("q")).toLowerCase(Locale.US).trim().split("\\s+");
        JSONArray statuses = new JSONArray();
        for (JSONObject tweet : tweets) {
            long id = tweet.getLong("id");
            if (statuses.length() >= count || id <= sinceId) {
                break;
            }
            boolean matches = id <= maxId;
            if (search) {
                for (String term : terms) {
                    matches &= tweet.getString("text").toLowerCase(Locale.US).contains(term);
                }
            } else {
                matches &= tweet.getJSONObject("user").getString("screen_name").equalsIgnoreCase(screenName);
            }
            if (matches) {
                statuses.put(tweet);
            }
        }
        if (!search) {
            send(exchange, 200, statuses.toString());
            return;
        }
        // Unlike the real search_metadata, this one has a fixed completed_in and no next_results
        // or refresh_url.
        JSONObject metadata = new JSONObject().put("completed_in", 0.001).put("count", count)
                .put("max_id", statuses.length() > 0 ? statuses.getJSONObject(0).getLong("id") : 0)
                .put("since_id", sinceId).put("query", URLEncoder.encode(params.get("q"), "UTF-8"));
        send(exchange, 200, new JSONObject().put("statuses", statuses).put("search_metadata", metadata).toString());
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException, JSONException {
        JSONObject error = new JSONObject().put("code", code).put("message", message);
        send(exchange, status, new JSONObject().put("errors", new JSONArray().put(error)).toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = exchange.getRequestBody().read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
