/*
 * Runs one Twitter fetch on an AsyncTask worker thread and reports the outcome to a weakly held
 * Callback on the UI thread. onPreExecute first checks the callback's stored retry time and
 * cancels the task while that time is still ahead. doInBackground builds an application-only
 * twitter4j client, obtains a bearer token and hands the client to the subclass's doFetch, which
 * converts statuses through toTweets. Errors raised during the fetch go through publishError to
 * onProgressUpdate, which either stores a new retry time on the callback for rate limits or passes
 * a readable message to onError. onPostExecute delivers the tweet list, possibly null, with the
 * request's params, isNewer flag and paging.
 */
package com.mivorio.dev19570.app221280;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.RateLimitStatus;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

abstract class BaseTwitterTask extends AsyncTask {
    /**
     * Read by subclasses to bound the request by max and since ids, and handed back to the
     * callback in onResult.
     */
    protected Paging paging;
    /**
     * A HashMap copy of the caller's map taken at construction; this copy is what onResult
     * receives.
     */
    private HashMap<String, String> params;
    private boolean isNewer;
    /**
     * Held weakly so a pending task does not keep the callback's owner alive; most uses re-read it
     * and skip the call when the referent is gone, and onCancelled sets it to null.
     */
    private WeakReference<Callback> callbackRef;

    private ConcurrentHashMap<String, String> initialParams;
    private String consumerKey = "";
    private String consumerSecret = "";
    private String accessToken = "";
    private String accessTokenSecret = "";

    /**
     * Receives results and errors, and also stores the retry-after time between tasks as text in
     * the dateFormat pattern, so that later tasks can skip their requests while the limit lasts.
     */
    public interface Callback {
        String getRetryTime();
        void setRetryTime(String retryTime);
        void onRateLimited(Date date);
        void onResult(List<Tweet> tweets, HashMap<String, String> params,
          boolean isNewer, Paging paging);
        void onError(String message);
    }

    /**
     * Runs the subclass's query on the worker thread with an authenticated client; params[0] holds
     * the query text or user name. It returns converted tweets or null and reports API errors
     * through publishError.
     */
    public abstract List<Tweet> doFetch(Twitter twitter, String... params);

    /**
     * Stores the request state and credentials. The missing-credentials string is loaded from app
     * resources the first time any task is built and kept in the static field for
     * onProgressUpdate.
     */
    public BaseTwitterTask(ConcurrentHashMap<String, String> params, Callback callback,
              String key, String secret, String token, String tokenSecret,
              Paging paging, boolean isNewer) {
        this.params = new HashMap<String, String>(params);
        this.paging = paging;
        this.isNewer = isNewer;
        this.initialParams = params;
        this.callbackRef = new WeakReference<Callback>(callback);
        this.consumerKey = key;
        this.consumerSecret = secret;
        this.accessToken = token;
        this.accessTokenSecret = tokenSecret;
        if (missingCredentialsMessage == null) {
            missingCredentialsMessage = MivorioApplication.getInstance().getString(R.string.twitter_missing_oath_credentials);
        }
    }

    /**
     * Returns now plus plusSeconds as text in dateFormat; for example 60 gives the current time
     * one minute ahead with its zone offset. Called with 0 it gives the current time in the same
     * format, so onPreExecute compares two values at whole-second precision.
     */
    private static String formatRetryTime(int plusSeconds) {
        Calendar calendar = Calendar.getInstance();
        if (calendar != null) {
            calendar.setTime(new Date());
            calendar.add(Calendar.SECOND, plusSeconds);
            Date retryDate = calendar.getTime();
            if (retryDate != null) {
                SimpleDateFormat df = dateFormat();
                return df.format(retryDate);
            }
        }
        return null;
    }

    /**
     * Builds a fresh formatter on each call, as SimpleDateFormat instances are not thread-safe;
     * the Z offset lets a parsed value keep its exact instant across time zone changes.
     */
    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
    }

    /**
     * Returns null for null, empty or unparseable text, so onPreExecute neither blocks requests
     * for a malformed stored retry time nor clears it.
     */
    private static Date parseDate(String dateString) {
        if (dateString == null || dateString.equals("")) { return null; }
        Date date = null;
        SimpleDateFormat df = dateFormat();
        try {
            date = df.parse(dateString);
        } catch (ParseException e) {/*ignored*/}
        return date;
    }

    /**
     * Only the consumer key and secret are needed for application-only OAuth2. The bearer token
     * must be obtained before doFetch runs. Both failure paths, the token request and an
     * IllegalStateException from doFetch, publish an error and return null.
     */
    private List<Tweet> fetchInBackground(String... params) {
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder
                .setIncludeEntitiesEnabled(true)
                .setApplicationOnlyAuthEnabled(true)
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret);
        Configuration conf = configurationBuilder.build();
        Twitter twitter = new TwitterFactory(conf).getInstance();
        // get bearer token before doing anything
        try {
            twitter.getOAuth2Token();
        } catch (TwitterException e) {
            // Status code 1024 marks a failed token request; onProgressUpdate replaces its message
            // with the missing-credentials text.
            publishError(new TwitterException(e.getMessage(), e, 1024));
            return null;
        }
        try {
            return doFetch(twitter, params);
        } catch (IllegalStateException e) {
            publishError(new TwitterException(e));
            return null;
        }
    }

    /**
     * Replaces each retweet with the status it retweeted, so the author and text shown are those
     * of the original. Returns null when statuses or twitter is null, and stops early, keeping the
     * tweets built so far, once the task is cancelled.
     */
    protected final List<Tweet> toTweets(List<twitter4j.Status> statuses, Twitter twitter) {
        List<Tweet> tweets = null;
        if (statuses != null && twitter != null) {
            tweets = new ArrayList<>();
            for (twitter4j.Status status : statuses) {
                if (this.isCancelled()) { break; }
                twitter4j.Status real_status = status.isRetweet() ? status.getRetweetedStatus() : status;
                if (real_status != null) { status = real_status; }
                final String avatarUrl = status.getUser().getProfileImageURL().toString();
                if (avatarUrl != null) {
                    tweets.add(new Tweet(status, avatarUrl));
                }
            }
        }
        return tweets;
    }

    /**
     * Wraps the exception in a one-element array and queues it for onProgressUpdate on the UI
     * thread; control returns here, and the caller decides whether to keep fetching.
     */
    protected final void publishError(TwitterException ex) { this.publishProgress(new TwitterException[] { ex }); }
    @Override
    protected Object doInBackground(Object[] params) { return this.fetchInBackground(java.util.Arrays.copyOf(params, params.length, String[].class)); }
    @Override
    protected void onCancelled(Object result) { this.callbackRef = null; }
    @Override
    protected void onPostExecute(Object result) {
        // Null when the token request or doFetch failed; the callback still gets onResult, with
        // null tweets.
        List<Tweet> tweets = (List<Tweet>) result;
        if (this.callbackRef != null) {
            Callback callback = this.callbackRef.get();
            if (callback != null) { callback.onResult(tweets, this.params, this.isNewer, this.paging); }
        }
    }
    @Override
    protected void onPreExecute() {
        // The callback's retry time holds a retry-after date while rate limited. If now is
        // before it, the task reports the date and cancels itself before any fetch. Once that time
        // has passed, the date is cleared.
        String retryTime = "";
        if (this.callbackRef != null) {
            Callback callback = this.callbackRef.get();
            if (callback != null) {
                retryTime = callback.getRetryTime();
            }
        }
        if (!retryTime.equals("")) {
            Date requestFailUntilDate = parseDate(retryTime);
            // The current time is formatted and parsed back through the same pattern, so both
            // sides of the comparison drop sub-second precision.
            Date now = parseDate(formatRetryTime(0));
            if (requestFailUntilDate != null && now != null) {
                if (now.compareTo(requestFailUntilDate) < 0) {
                    // still rate limited: report the retry date and skip this request
                    if (this.callbackRef != null) {
                        Callback callback = this.callbackRef.get();
                        if (callback != null) {
                            callback.onRateLimited(requestFailUntilDate);
                        }
                    }
                    // Cancelling here means the callback receives only onRateLimited for this
                    // request, because onCancelled replaces onPostExecute.
                    this.cancel(true);
                    return;
                } else if (this.callbackRef != null) {
                    Callback callback = this.callbackRef.get();
                    if (callback != null) {
                        // Clearing the expired time means later tasks skip the date check
                        // entirely.
                        callback.setRetryTime("");
                    }
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        // Only the first element is handled; publishError always sends exactly one.
        TwitterException[] exceptions = (TwitterException[]) progress;
        if (exceptions == null
                || exceptions[0] == null) { return; }

        TwitterException ex = exceptions[0];
        if (ex.exceededRateLimitation()) {
            int retryInSeconds = 0;

            // Code 420 uses Retry-After; codes 400 and 429 use the seconds until the limit
            // resets. A result of 0 stores no retry date.
            if (ex.getStatusCode() == 420) {
                retryInSeconds = ex.getRetryAfter();
            } else if (ex.getStatusCode() == 400 || ex.getStatusCode() == 429) {
                RateLimitStatus rateLimitStatus = ex.getRateLimitStatus();
                if (rateLimitStatus != null) {
                    retryInSeconds = rateLimitStatus.getSecondsUntilReset();
                }
            }
            // For example, a 429 with 900 seconds until reset stores now plus 15 minutes, and a
            // task started before then is cancelled in onPreExecute. Rate limits produce no
            // onError call.
            if (retryInSeconds != 0) {
                String date = formatRetryTime(retryInSeconds);
                if (date != null) {
                    // next try query
                    if (this.callbackRef != null) {
                        Callback callback = this.callbackRef.get();
                        if (callback != null) {
                            callback.setRetryTime(date);
                        }
                    }
                }
            }
        } else {
            // Later checks override earlier ones: the API error message, else the exception
            // message; then the missing-credentials text for code 1024; then the network-error
            // text; and finally the no-data-connection text when the app may read network state
            // and no connection is active.
            Callback callback = this.callbackRef.get();
            if (callback != null) {
                String errorMessage = ex.getErrorMessage();
                if (errorMessage == null) {
                    errorMessage = ex.getMessage();
                }
                if (ex.getStatusCode() == 1024) {
                    errorMessage = missingCredentialsMessage;
                }
                if (ex.isCausedByNetworkIssue()) {
                    errorMessage = MivorioApplication.getInstance().getString(R.string.network_connection_error);
                }
                Context myContext = MivorioApplication.getAppContext();
                boolean hasNetworkPermission = PackageManager.PERMISSION_GRANTED
                        == myContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE);
                boolean gotNetwork = false;
                // Without ACCESS_NETWORK_STATE the connectivity check is skipped and the message
                // chosen so far stands.
                if (hasNetworkPermission) {
                    ConnectivityManager manager = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    gotNetwork = info != null ? info.isConnected() : false;
                }
                if (hasNetworkPermission && !gotNetwork) {
                    errorMessage = MivorioApplication.getInstance().getString(R.string.no_data_connection);
                }
                callback.onError(errorMessage);
            }
        }
    }

    /**
     * Set once by the first constructor call and shared by every task.
     */
    private static String missingCredentialsMessage = null;

}
