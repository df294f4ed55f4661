/*
 * Serves the content Uris under AUTHORITY from one SQLite file with a channels table and an items
 * table. Every operation first maps the Uri to a table. For a row Uri, it then narrows the
 * caller's selection with the row id before calling SQLiteDatabase. Query cursors are tied to
 * their Uri so that the change notifications sent by insert, update and delete reach them.
 */
package com.mivorio.dev19570.app221280;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Feed channels and their items in SQLite. A Uri ending in an id names that row. Inserting a
 * channel whose link is already stored returns that row's Uri and adds nothing. Every change
 * notifies the loaders that watch the table.
 */
public class FeedProvider extends ContentProvider {
    public static final String AUTHORITY = "com.mivorio.dev19570.app221280.feeds";

    public static final class ChannelsTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class ItemsTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }

    /**
     * Codes 1 and 3 are whole tables, 2 and 4 a single row; '#' matches only digits, so
     * channels/abc matches nothing.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "channels", 1);
        MATCHER.addURI(AUTHORITY, "channels/#", 2);
        MATCHER.addURI(AUTHORITY, "items", 3);
        MATCHER.addURI(AUTHORITY, "items/#", 4);
    }

    /**
     * Set in onCreate; the database file is opened or created on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1: onCreate runs only when feeds.db does not exist yet.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT,"
                    + " last_update TEXT)");
            // items.channel_id holds the _id of a channels row; no foreign key constraint is
            // declared.
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                    + " title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT,"
                    + " pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Unknown Uris throw IllegalArgumentException, which stops every operation before the database
     * is touched.
     */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case 1:
            case 2:
                return "channels";
            case 3:
            case 4:
                return "items";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean isRow(Uri uri) {
        int match = MATCHER.match(uri);
        return match == 2 || match == 4;
    }

    /**
     * Example: items/7 with selection "channel_id = ?" gives "(channel_id = ?) AND (_id = ?)";
     * with no selection it is just "_id = ?".
     */
    private static String rowSelection(Uri uri, String selection) {
        return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    /**
     * The id goes after the caller's arguments to match the placeholder order above, e.g. {"3"}
     * for items/7 becomes {"3", "7"}.
     */
    private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
        return isRow(uri)
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()})
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (sortOrder == null && table.equals("items")) {
            // Newest first; items without a date come last.
            sortOrder = "pubdate DESC, _id";
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, rowSelection(uri, selection),
                rowSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets loaders holding this cursor reload when a change is notified for this Uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        Uri base = table.equals("channels") ? ChannelsTable.CONTENT_URI : ItemsTable.CONTENT_URI;
        SQLiteDatabase db = helper.getWritableDatabase();

        // Only channels are deduplicated, and only when a link is given; items are always
        // inserted.
        if (table.equals("channels") && values.getAsString("link") != null) {
            Cursor cursor = db.query("channels", new String[] {"_id"}, "link = ?",
                    new String[] {values.getAsString("link")}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // Nothing changed, so no notification is sent.
                    return ContentUris.withAppendedId(base, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }

        long id = db.insert(table, null, values);
        // Notifies the table Uri, not the new row's Uri.
        getContext().getContentResolver().notifyChange(base, null);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), rowSelection(uri, selection),
                rowSelectionArgs(uri, selectionArgs));
        // The Uri passed in is notified as it is, so a row delete is reported under that row's own
        // Uri.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, rowSelection(uri, selection),
                rowSelectionArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
