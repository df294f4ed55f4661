/*
 * Base for the article detail screens opened from the feed list. onCreate reads the list screen's
 * extras: start position, channel id, title, the open-link flag, ad flags and an up intent. It
 * then builds the pager and adapter through subclass hooks and starts loader 1. Each finished load
 * swaps the cursor into the adapter and jumps to the start position. The options menu adds a share
 * item and routes Up through the up intent when one was passed.
 */
package com.mivorio.dev19570.app221280;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks,
                                                                            ViewPager.OnPageChangeListener {

    protected ViewPager pager;
    protected ArticlePagerAdapter adapter;
    String activityTitle = "";
    boolean openLinkInApp = false;
    int currentIndex = -1;
    private long channelId = 0;
    private Intent upIntent;
    private boolean suppressAdMob;
    private boolean suppressAds;
    private int startPosition = -1;
    private boolean onlyShowItemsInFeed = false;

    /**
     * Picks the article text in a fixed order, and never returns null. First comes content if it
     * is non-empty, then description if it is non-null, and finally summary, or an empty string
     * when description is also empty. For example, content "" and description "" fall through to
     * summary.
     */
    protected static String getContentText(Cursor cursor) {
        String content = null;

        int columnIndex = cursor.getColumnIndexOrThrow("content");

        String tmpContent = cursor.getString(columnIndex);

        if (null != tmpContent && !tmpContent.equals("")) {
            content = tmpContent;
        }

        if (null == content) {
            columnIndex = cursor.getColumnIndexOrThrow("description");
            tmpContent = cursor.getString(columnIndex);

            if (null != tmpContent) {
                content = tmpContent;
            }
        }

        if (null == content || content.equals("")) {
            columnIndex = cursor.getColumnIndexOrThrow("summary");
            tmpContent = cursor.getString(columnIndex);

            content = "";

            if(null != tmpContent) {
              content = tmpContent;
            }
        }

        return content;
    }

    protected abstract ArticlePagerAdapter createAdapter();

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
     }

    protected abstract ViewPager createPager();

    protected abstract int getMenuResId();

    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onPageSelected(int position) {

    }

    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (null != extras) {
            activityTitle = "";
            // POSITION defaults to 0 when extras exist; without extras startPosition keeps -1 and
            // channelId keeps 0.
            startPosition = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // getString returns null when the title extra is absent, so the title is reset to keep
        // setToolbarTitle and analytics from getting null.
        if (null == activityTitle) {
            activityTitle = "";
        }

        setToolbarTitle(activityTitle);

        pager = createPager();

        // Keeps two pages on each side of the current one alive while swiping.
        pager.setOffscreenPageLimit(2);

        adapter = createAdapter();

        pager.setAdapter(adapter);

        pager.setOnPageChangeListener(this);

        // Prepare the loader. Either re-connect with an existing one or start a new one.
        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds) {
            AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.CONTENT, suppressAdMob);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb" };

        String channel = Long.toString(channelId);

        String whereClause;

        whereClause = "channel_id = ?";

        String[] selectionArgs = new String[] {channel};

        // When this filter is on and the preferences hold a refresh date for this channel, only
        // items whose last_update is at least that stored value are listed. Without a stored date,
        // the filter is skipped and every item of the channel is shown.
        if (onlyShowItemsInFeed) {
            final SharedPreferences dates =
                    getSharedPreferences("com.mivorio.dev19570.app221280.RssRefreshDates",
                                         MODE_PRIVATE);
            String refreshDateValue = null;

            if (null != dates) {
                refreshDateValue = dates.getString(channel, null);
            }

            if (null != refreshDateValue) {
                whereClause += " AND last_update >= ?";
                selectionArgs = new String[] {channel, refreshDateValue};
            }
        }

        return new CursorLoader(this,
                                              FeedProvider.ItemsTable.CONTENT_URI,
                                              projection,
                                              whereClause,
                                              selectionArgs,
                                              null);
}

   @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(getMenuResId(), menu);

        // The share item is added in code after the subclass menu is inflated, so every menu gets
        // it.
        MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

        if (null != shareItem) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        if (!suppressAds) {
            AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.CONTENT, suppressAdMob);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // If this is our cursor - fill the list
        Cursor cursor = (Cursor) data;

        if (loader.getId() == 1) {
            if (adapter != null) {
                adapter.swapCursor(cursor);
            }

            if (null != pager) {
                // Runs on every load result, so each reload returns the pager to the start
                // position.
                pager.setCurrentItem(startPosition, false);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
        // Without an up intent, the base class handles Up.
        case android.R.id.home:
            // The up intent comes from the list screen's getUpIntent.
            if (null != upIntent) {
                IntentLauncher.launch(this, upIntent);
                return true;
            }
            return super.onOptionsItemSelected(item);

        case R.id.share:
            int pos = pager.getCurrentItem();
            CharSequence link = "";
            CharSequence title = "";
            Intent shareIntent = null;
            Cursor cursor = adapter.getCursor();

            // Sharing needs a valid page and a non-empty cursor; otherwise no intent is built, yet
            // the item still counts as handled.
            if (pos >= 0 && null != cursor) {
                if (cursor.getCount() > 0) {
                    cursor.moveToPosition(pos);

                    title = cursor.getString(cursor.getColumnIndexOrThrow(
                            "title"));
                    link = cursor.getString(cursor.getColumnIndexOrThrow(
                            "link"));

                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    // A non-empty title gains ": " before the link, so "News" gives "News: "
                    // followed by the link; an empty title sends the link alone.
                    title = title.equals("") ? title : title + ": ";

                    shareIntent.putExtra(Intent.EXTRA_TEXT, title.toString() + link);
                }
            }

            if (shareIntent != null) {
                startActivity(shareIntent);
            }

            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
