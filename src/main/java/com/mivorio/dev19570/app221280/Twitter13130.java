/*
 * Shows a scrolling list of tweets for a search query read from string resources, fetching them
 * through SearchTask and getting the replies back through the BaseTwitterTask.Callback methods.
 * refresh asks for tweets newer than the top row and loadMore asks for older ones below the last
 * row. Fetches start from a swipe, the refresh menu item, scrolling to the bottom, and a first
 * load in onCreate. The loading flag lets only one fetch run at a time and is cleared in onResult
 * or onRateLimited, which also hide the swipe spinner and the menu progress view. The same
 * tweetCache is handed to every SearchTask and takes in the params each reply returns.
 */
package com.mivorio.dev19570.app221280;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter13130 extends MivorioActivity implements BaseTwitterTask.Callback {

    /**
     * These are static, so values read in onCreate are shared by all instances; only searchString
     * is passed to the search, while the other two are only stored.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    protected TweetAdapter adapter;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    int activityId = -1;

    private static ParentChecker parentChecker = new ParentChecker();
    private MenuItem refreshMenuItem;
    /**
     * Shared with each SearchTask; onResult adds returned params only for keys not already
     * present, so the first value seen for a key is kept.
     */
    private final ConcurrentHashMap<String, String> tweetCache = new ConcurrentHashMap<>(20);
    private final int pageSize = 2;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";
    private Toast toast = null;
    private boolean checked = false;
    private boolean pending = false;
    /**
     * Allows one load at a time. refresh and loadMore set it; only onResult and onRateLimited
     * clear it.
     */
    boolean loading = false;
    private BaseTwitterTask timelineTask = null;

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both refresh indicators and cancels any held task when the activity leaves the
        // foreground.
        hideRefreshing();
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.twitter_main);
    }

    /**
     * Builds a chooser around a plain-text ACTION_SEND for one row. Returns null for a negative
     * position, no adapter, an empty list, a position out of range, a null tweet, or empty share
     * text.
     */
    private Intent createShareIntent(int menuItemPosition) {
        Tweet tweet = null;
        if (menuItemPosition < 0)
        {
            return null;
        }
        if(adapter == null) {
            return null;
        }
        if(adapter.getItemCount() == 0) {
            return null;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        try {
            // An out-of-range position falls back to null, so no intent is built.
            tweet = adapter.getItem(menuItemPosition);
        } catch (IndexOutOfBoundsException iobe) {
            tweet = null;
        }
        if (tweet == null) {
            return null;
        }
        String tweetText = tweet.formatForShare();
        if (tweetText == null || tweetText.equals("")) {
            return null;
        }
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, tweetText);

        return Intent.createChooser(shareIntent, getString(R.string.share_using));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;

        // The group id is read as the row position; a negative value on share hands the item to
        // the superclass.
        int listPosition = item.getGroupId();
        int menuItemId = item.getItemId();

        switch (menuItemId) {
            case R.id.share:
                if (listPosition < 0) {
                    return super.onContextItemSelected(item);
                }
                shareIntent = createShareIntent(listPosition);
                if (shareIntent != null) {
                    // A missing share target is swallowed, and the item still counts as handled,
                    // as it does when no intent was built.
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException anfe) {
                    }
                }
                return true;
            case R.id.follow_user:
                // Passes the row position and 1 to the adapter, with no check on the position.
                adapter.openTweet(this, listPosition, 1);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if( itemId == R.id.refresh) {
            refresh();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitter_list_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);

        // If a load began before the menu existed, showRefreshing found no menu item, so the
        // progress view is expanded here.
        if (this.loading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * isNewer goes with the task and comes back to onResult to choose prepend or append; paging
     * can be null when getOlderPaging found nothing.
     */
    private void loadTweets(Paging paging, boolean isNewer) {
        new SearchTask(tweetCache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, isNewer)
                .execute(searchString);
    }

    private void showRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    private void hideRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        if (timelineTask != null) {
            timelineTask.cancel(true);
            timelineTask = null;
        }
    }

    /**
     * Returns null when there is no adapter, the list is empty, or the last row has no status.
     * Otherwise it returns a Paging capped just below the last row's id.
     */
    private Paging getOlderPaging() {
        Paging paging = null;

        if (this.adapter != null) {
            int tailIndex = this.adapter.getItemCount() - 1;
            if (tailIndex >= 0) {
                try {
                    if (tailIndex < this.adapter.getItemCount()) {
                        Tweet oldestItem = this.adapter.getItem(tailIndex);
                        if (oldestItem != null) {
                            if (oldestItem.hasStatus()) {
                                paging = new Paging();
                                // Subtracting one keeps the oldest row out of the reply: an oldest
                                // id of 500 gives a maxId of 499.
                                paging.setMaxId(oldestItem.getId() - 1);
                            }
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    aioobe.printStackTrace();
                }
            }
        }
        return paging;
    }

    /**
     * Always returns a Paging. With an empty list or a top row without a status, no since id is
     * set.
     */
    private Paging getNewerPaging() {
        Paging paging = new Paging();

        if (this.adapter != null) {
            try {
                int itemCount = this.adapter.getItemCount();
                if (itemCount > 0) {
                    Tweet newestItem = this.adapter.getItem(0);
                    if (newestItem != null) {
                        if (newestItem.hasStatus()) {
                            // sinceId equals the top row's id, and onResult drops a returned tweet
                            // with that same id.
                            paging.setSinceId(newestItem.getId());
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                aioobe.printStackTrace();
            }
        }
        return paging;
    }

    final void refresh() {
        // Ignored while a fetch is running; the flag is set before the task is started.
        if (!loading) {
            this.loading = true;
            showRefreshing();
            loadTweets(getNewerPaging(), true );
        }
    }

    final void loadMore() {
        if (!this.loading) {
            this.loading = true;
            showRefreshing();
            loadTweets(getOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime() {
        // The retry time lives in the private TWITTER_PREFS file under RETRY_TIME; an empty string
        // stands for none stored.
        SharedPreferences twitterPreferences = getSharedPreferences("TWITTER_PREFS",
                MODE_PRIVATE);
        if (twitterPreferences != null) {
            return twitterPreferences.getString("RETRY_TIME", "");
        } else {
            return "";
        }
    }

    @Override
    public final void setRetryTime(String retryTime) {
        // A null value is ignored and leaves any stored time in place.
        if (retryTime != null) {
            SharedPreferences twitterPreferences = getSharedPreferences("TWITTER_PREFS",
                    MODE_PRIVATE);
            if (twitterPreferences != null) {
                SharedPreferences.Editor editor = twitterPreferences.edit();
                if (editor != null) {
                    editor.putString("RETRY_TIME", retryTime);
                    // commit writes synchronously, so the value is on disk when this returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date date) {
        // A positive difference means the limit ends in the future; a date already past gives a
        // negative value.
        long diffInMillis = date.getTime() - System.currentTimeMillis();
        String fullMessage = "";

        // Only an exact zero difference shows the clock time; any other value is shown as whole
        // minutes.
        if( diffInMillis == 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss aa");
            formatter.setTimeZone(TimeZone.getDefault());
            String dateFormatted = formatter.format(date);
            fullMessage = getString(R.string.twitter_rate_limit_exceeded_time, dateFormatted);
        } else {
            // Integer division truncates, and zero or negative results become 1. So 90000 ms gives
            // 1, 150000 ms gives 2, and a time already past gives 1.
            long rateLimitMinutes = diffInMillis/60000;
            if( rateLimitMinutes <= 0 ) {
                rateLimitMinutes = 1;
            }
            fullMessage = getString(R.string.twitter_rate_limit_exceeded_minutes, rateLimitMinutes);
        }
        Toast toast = Toast.makeText(this, fullMessage, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
        // Ends the load so that a later refresh or loadMore can start.
        hideRefreshing();
        this.loading = false;
    }

    @Override
    public final void onResult(List<Tweet> tweets, HashMap<String, String> params, boolean isNewer, Paging paging) {
        // If adapter or tweets is null, no rows change, but params are still merged and the loading
        // state is still cleared.
        if (adapter != null && tweets != null) {
            if (isNewer) {
                Tweet tweet;
                // Walks the reply from its last element to its first and prepends each one, so the
                // reply's first tweet ends up on top. For [C, B, A], this prepends A, then B, then
                // C, leaving C, B, A above the old rows.
                ListIterator<Tweet> lit = tweets.listIterator(tweets.size());
                while(lit.hasPrevious()) {
                    tweet = lit.previous();
                    if (tweet != null) {
                        // Tweets without a status are not added on this path, and neither is any
                        // tweet when paging is null.
                        if (tweet.hasStatus() && paging != null) {
                            if( tweet.getId() != paging.getSinceId()) {
                                adapter.prepend(tweet);
                            }
                        }
                    }
                }
            } else {
                // Older tweets are appended in reply order, with no status or id check.
                for (Tweet tweet : tweets) {
                    adapter.append(tweet);
                }
            }
        }
        Map.Entry<String, String> mapEntry;
        if( params != null ) {
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
            while( iter.hasNext() ) {
                mapEntry= iter.next();
                // Existing keys keep their value; only new keys are copied in.
                if( tweetCache.get(mapEntry.getKey()) == null ) {
                    tweetCache.put(mapEntry.getKey(), mapEntry.getValue());
                }
            }
        }
        timelineTask = null;
        hideRefreshing();
        this.loading = false;
    }

    @Override
    public final void onError(String errorMessage) {
        // Only shows the message; the loading flag and the refresh indicators are left as they
        // are.
        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Twitter13130_activity_title);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        // -1 means not read yet; the id is kept after the first lookup.
        if (activityId == -1) {
            // The id is read only while it still holds -1, so a second onCreate on the same
            // instance keeps it.
            activityId = AppIdProvider.getActivityId(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources twitterResources = getApplicationContext().getResources();
        if( twitterResources != null) {
            // Assigning through this still writes the static fields.
            this.screenName = twitterResources.getString(R.string.Twitter13130_screen_name);
            this.listName = twitterResources.getString(R.string.Twitter13130_list_name);
            this.searchString = twitterResources.getString(R.string.Twitter13130_search_string);
        }
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A load is triggered when the first visible position plus the visible count
                // reaches the total. With 10 items, first visible 6 and 4 on screen, 6 + 4 >= 10
                // calls loadMore.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                // Append data if not already loading and scrolled to the bottom of the list
                if (!loading) {
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loadMore();
                    }
                }
            }
        });

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                        @Override
                                                        public void onRefresh() {
                                                            refresh();
                                                        }
                                                    }
            );
        }
        // On this first load the adapter is empty, so getOlderPaging returns null and the search
        // runs with no paging.
        loadMore();

        // Load the content ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.CONTENT, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter13130_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the same content ad into the same layout as onCreate does.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.CONTENT, false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

}
