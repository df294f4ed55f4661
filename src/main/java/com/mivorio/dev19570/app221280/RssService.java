/*
 * Work runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * extras and opens an HttpURLConnection. parse walks the XML with a pull parser and turns each
 * item or entry into a ContentValues, with readElement filling text columns and readMedia filling
 * media columns. storeItems then matches each item against FeedProvider's items table, updating or
 * inserting it, and may prune the rest of the channel.
 */
package com.mivorio.dev19570.app221280;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches one feed (RSS 2.0 or Atom) and writes its items into the channel given by CHANNEL_ID.
 * Broadcasts FEED_STARTING before and FEED_PROCESSED after, also when the fetch fails, each with
 * the feed's URL. With MEDIA_SUPPORT an item's image media or enclosure gives thumb and any other
 * gives media_link; with REMOVE_ITEMS_NOT_IN_FEED the channel's items that the feed no longer
 * holds are deleted.
 */
public class RssService extends IntentService {
    private static final String TAG = "RssService";
    /**
     * Elements in this namespace (Media RSS) go to readMedia instead of readElement.
     */
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // The channel defaults to -1 when the extra is missing.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

        // The start broadcast goes out before any network work, and the finally below sends the
        // processed one whatever is thrown, so listeners always see both.
        sendBroadcast(new Intent("com.mivorio.dev19570.app221280.intent.action.FEED_STARTING").putExtra("URL", url));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any other status is only logged, and the channel's stored items stay as they
                // are.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The whole feed is parsed before storeItems runs, so a malformed feed throws
                    // before any row is written.
                    storeItems(channelId, parse(connection.getInputStream(), mediaSupport), removeItemsNotInFeed);
                } else {
                    Log.w(TAG, "HTTP " + connection.getResponseCode() + " for " + url);
                }
            } finally {
                // The inner finally releases the connection even when parsing throws.
                connection.disconnect();
            }
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Could not load " + url, e);
        } finally {
            sendBroadcast(new Intent("com.mivorio.dev19570.app221280.intent.action.FEED_PROCESSED").putExtra("URL", url));
        }
    }

    private static List<ContentValues> parse(InputStream in, boolean mediaSupport)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns local names, so content:encoded arrives as
        // "encoded", and getNamespace can single out media elements.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the charset from the XML declaration.
        parser.setInput(in, null);

        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // For text and other non-tag events the name is null, so isItem is false.
            String name = parser.getName();
            boolean isItem = "item".equals(name) || "entry".equals(name);
            if (event == XmlPullParser.START_TAG && isItem) {
                item = new ContentValues();
                // Title and link start as "" so storeItems can compare the link without a null
                // check and always has a title to match on.
                item.put("title", "");
                item.put("link", "");
            } else if (event == XmlPullParser.END_TAG && isItem && item != null) {
                items.add(item);
                item = null;
            } else if (event == XmlPullParser.START_TAG && item != null) {
                // Media and enclosure elements never reach readElement, even with media support
                // off, so for example a media:title cannot overwrite the item's title.
                if (MEDIA_NS.equals(parser.getNamespace()) || name.equals("enclosure")) {
                    if (mediaSupport) {
                        readMedia(parser, item);
                    }
                } else {
                    readElement(parser, item);
                }
            }
        }
        // A feed that ends inside an element was cut off: it fails like a malformed one.
        if (parser.getDepth() > 0) {
            throw new XmlPullParserException("Unexpected end of feed", parser, null);
        }
        return items;
    }

    private static void readElement(XmlPullParser parser, ContentValues item)
            throws XmlPullParserException, IOException {
        switch (parser.getName()) {
            case "title":
                item.put("title", parser.nextText().trim());
                break;
            case "link":
                // Atom names the page in href, preferring rel="alternate"; RSS gives it as text.
                String href = parser.getAttributeValue(null, "href");
                String rel = parser.getAttributeValue(null, "rel");
                if (href == null) {
                    item.put("link", parser.nextText().trim());
                } else if (rel == null || rel.equals("alternate") || item.getAsString("link").equals("")) {
                    item.put("link", href);
                }
                break;
            case "description":
                // nextText throws if the element holds child elements rather than text, and that
                // fails the whole feed.
                item.put("description", parser.nextText());
                break;
            case "summary":
                item.put("summary", parser.nextText());
                break;
            case "encoded":
            case "content":
                item.put("content", parser.nextText());
                break;
            case "pubDate":
            case "published":
            case "updated":
                // The first date element wins: an entry with published and then updated keeps
                // published. An unreadable first date is stored as null, and the key is then
                // present.
                if (!item.containsKey("pubdate")) {
                    item.put("pubdate", normalizeDate(parser.nextText().trim()));
                }
                break;
        }
    }

    private static void readMedia(XmlPullParser parser, ContentValues item) {
        String url = parser.getAttributeValue(null, "url");
        String type = parser.getAttributeValue(null, "type");
        // A media element without a url attribute adds nothing.
        if (url == null) {
            return;
        }
        // Example: enclosure url=u type="audio/mpeg" sets media_link to u, and media:content url=u
        // medium="image" sets thumb. Only the first url for each column is kept.
        boolean image = parser.getName().equals("thumbnail") || (type != null && type.startsWith("image/"))
                || "image".equals(parser.getAttributeValue(null, "medium"));
        String column = image ? "thumb" : "media_link";
        if (!item.containsKey(column)) {
            item.put(column, url);
        }
    }

    /**
     * Dates that DateUtils reads are stored in the app's own format, which sorts as text; others
     * are stored as no date.
     */
    private static String normalizeDate(String text) {
        Date date = DateUtils.parseDate(text);
        // Locale.US keeps month and day names in English whatever the device's locale.
        return date == null ? null : new SimpleDateFormat(DateUtils.FORMATS[0], Locale.US).format(date);
    }

    /**
     * An item is known by its link, or by its title when it has none: a known one is updated, a
     * new one inserted.
     */
    private void storeItems(long channelId, List<ContentValues> items, boolean removeItemsNotInFeed) {
        // Each item costs one query plus one update or insert, with no transaction around them.
        ContentResolver cr = getContentResolver();
        String channel = Long.toString(channelId);
        String now = DateUtils.getCurrentDateString();
        List<String> keptIds = new ArrayList<>();

        for (ContentValues item : items) {
            // Every row written in one run gets the same last_update.
            item.put("channel_id", channelId);
            item.put("last_update", now);
            String link = item.getAsString("link");
            // A linkless item matches only a linkless row with the same title in this channel; an
            // item with a link is matched by link alone.
            Cursor cursor = link.equals("")
                    ? cr.query(FeedProvider.ItemsTable.CONTENT_URI, new String[] {"_id"},
                            "channel_id = ? AND link = '' AND title = ?", new String[] {channel, item.getAsString("title")}, null)
                    : cr.query(FeedProvider.ItemsTable.CONTENT_URI, new String[] {"_id"},
                            "channel_id = ? AND link = ?", new String[] {channel, link}, null);
            long id = -1;
            if (cursor != null) {
                // If several rows match, the first one returned is updated.
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
                cursor.close();
            }
            if (id != -1) {
                cr.update(ContentUris.withAppendedId(FeedProvider.ItemsTable.CONTENT_URI, id), item, null, null);
            } else {
                id = ContentUris.parseId(cr.insert(FeedProvider.ItemsTable.CONTENT_URI, item));
            }
            // Both updated and newly inserted ids count as still in the feed.
            keptIds.add(Long.toString(id));
        }

        if (removeItemsNotInFeed) {
            String where = "channel_id = ?";
            // Example: three items give "channel_id = ? AND _id NOT IN (?,?,?)". An empty feed
            // leaves only "channel_id = ?" and deletes every item of the channel.
            if (!keptIds.isEmpty()) {
                where += " AND _id NOT IN (" + TextUtils.join(",", Collections.nCopies(keptIds.size(), "?")) + ")";
            }
            // The channel id goes first to fill the first placeholder, before the kept ids.
            keptIds.add(0, channel);
            cr.delete(FeedProvider.ItemsTable.CONTENT_URI, where, keptIds.toArray(new String[0]));
        }
    }
}
