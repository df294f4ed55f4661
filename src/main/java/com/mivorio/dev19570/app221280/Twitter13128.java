/*
 * Shows a user's tweet timeline in a swipe-to-refresh RecyclerView and pages through it with
 * UserTimelineTask, which reports back through the onResult, onRateLimited and onError callbacks.
 * onCreate reads the screen name from resources, wires the scroll and swipe listeners, and starts
 * the first load. refreshTweets and loadOlderTweets set the loading flag, show the spinner, build
 * a Paging from the first or last tweet in the adapter, and start a task. onResult or
 * onRateLimited then hide the spinner and clear the flag. The cache map is handed to every task,
 * and onResult merges the task's returned params into it.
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
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

/**
 * Acts as the task callback, so results for both newer and older pages arrive in the same onResult
 * method and are told apart by isNewer.
 */
public class Twitter13128 extends MivorioActivity implements BaseTwitterTask.Callback {

    /**
     * These are static, so they are shared by every instance; onCreate overwrites them from
     * resources, and only screenName is passed to the load task.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";
    private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    private MenuItem refreshItem;
    private SwipeRefreshLayout swipeRefresh;
    int activityId = -1;
    /**
     * Passed to each UserTimelineTask, and filled by onResult only for keys it does not yet hold.
     */
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>(20);
    private final int startPage = 0;
    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessSecret = "";
    private Toast toast = null;
    private boolean active = false;
    private boolean resumed = false;
    /**
     * True from the start of a load until onResult or onRateLimited, so the scroll listener and
     * the refresh triggers don't start a second request.
     */
    boolean loading = false;
    private BaseTwitterTask loadTask = null;

    /**
     * Returns a chooser around a plain-text ACTION_SEND. It returns null for a negative index, a
     * missing or empty adapter, an index past the end, or a tweet whose share text is null or
     * empty.
     */
    private Intent createShareIntent(final int itemIndex) {
        if (itemIndex < 0) {
            return null;
        }
        if (adapter == null) {
            return null;
        }
        if (adapter.getItemCount() == 0) {
            return null;
        }
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        Tweet tweet = null;
        // An index past the end throws here; the catch leaves tweet null, so the method returns
        // null instead of crashing.
        try {
            tweet = adapter.getItem(itemIndex);
        } catch (IndexOutOfBoundsException e) {
        }
        if (tweet == null) {
            return null;
        }
        final String sharedStuff = tweet.formatForShare();
        if (sharedStuff == null || sharedStuff.equals("")) {
            return null;
        }
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedStuff);
        return Intent.createChooser(sendIntent, getString(R.string.share_using));
    }

    /**
     * Each call builds a new task with the credentials, paging and direction, and runs it for the
     * static screenName.
     */
    private void loadTweets(final Paging paging, final boolean isNewer) {
        new UserTimelineTask(cache, this, consumerKey, consumerSecret, accessToken, accessSecret, paging, isNewer)
                .execute(screenName);
    }

    private void showRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Also cancels any task held in loadTask. This is why onPause, which calls this, stops a
     * pending load.
     */
    private void hideRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Returns null when there is no adapter, the list is empty, or the last tweet has no status.
     * Otherwise maxId is the oldest id minus one, so the oldest shown tweet is not fetched again:
     * for an oldest id of 1000 the request asks for ids up to 999. On the first load the list is
     * empty, so the task gets null.
     */
    private Paging buildOlderPaging() {
        Paging paging = null;
        if (adapter == null) {
            return paging;
        } else {
            final int oldestPos = adapter.getItemCount() - 1;
            if (oldestPos < 0) {
                return paging;
            } else {
                try {
                    if (oldestPos < adapter.getItemCount()) {
                        Tweet oldestTweet = adapter.getItem(oldestPos);
                        if (oldestTweet != null) {
                            if (oldestTweet.hasStatus()) {
                                paging = new Paging();
                                paging.setMaxId(oldestTweet.getId() - 1L);
                            }
                        }
                    }
                } catch(ArrayIndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }
            return paging;
        }
    }

    /**
     * Always returns a Paging object. sinceId is set from the newest tweet at position 0 only when
     * that tweet exists and has a status. With an empty list the Paging carries no sinceId.
     */
    private Paging buildNewerPaging() {
        Paging paging = new Paging();
        if (adapter == null) {
            return paging;
        } else {
            try{
                if(adapter.getItemCount() > 0) {
                    Tweet newestTweet = adapter.getItem(0);
                    if (newestTweet != null) {
                        if (newestTweet.hasStatus()) {
                            paging.setSinceId(newestTweet.getId());
                        }
                    }
                }
            } catch(ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }
        return paging;
    }

    /**
     * The loading flag keeps a swipe, the menu item and the scroll listener from starting
     * overlapping requests. It is cleared only in onResult and onRateLimited.
     */
    final void refreshTweets() {
        if (!loading) {
            loading = true;
            showRefreshing();
            loadTweets(buildNewerPaging(), true);
        }
    }

    final void loadOlderTweets() {
        if (!loading) {
            loading = true;
            showRefreshing();
            loadTweets(buildOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime() {
        // Reads RETRY_TIME from the private TWITTER_PREFS store, or an empty string when the key
        // is absent.
        String retryTime = "";
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (prefs != null) {
            retryTime = prefs.getString("RETRY_TIME", "");
        }
        return retryTime;
    }

    @Override
    public final void setRetryTime(final String retryTime) {
        // A null retry time is ignored; commit writes synchronously, and its boolean result is not
        // checked.
        if (retryTime != null) {
            SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("RETRY_TIME", retryTime);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(final Date rateLimitReset) {
        // difference is the number of milliseconds until the limit resets, and is negative if the
        // reset time has passed.
        final Date now = new Date();
        final long difference = rateLimitReset.getTime() - now.getTime();
        String message;
        // Only an exact zero shows a clock time, formatted as hh:mm:ss with an AM/PM marker in the
        // default time zone.
        if (difference == 0) {
            final String pattern = "hh:mm:ss aa";
            final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            dateFormat.setTimeZone(TimeZone.getDefault());
            message = getString(R.string.twitter_rate_limit_exceeded_time,
                    dateFormat.format(rateLimitReset));
        } else {
            // Integer division truncates to whole minutes, and anything below one is shown as one.
            // For example, 150000 ms gives 2, while 30000 ms or a negative difference gives 1.
            long minutes = difference / 60000;
            if (minutes <= 0) {
                minutes = 1;
            }
            message = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
        }

        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
        hideRefreshing();
        loading = false;
    }

    @Override
    public final void onResult(final List<Tweet> tweets, final HashMap<String, String> params,
                               final boolean isNewer, final Paging paging) {
        if (adapter != null && tweets != null) {
            // Older pages are appended in the order the task returned them, which extends the
            // bottom of the list.
            if (!isNewer) {
                for (Tweet tweet : tweets) {
                    adapter.append(tweet);
                }
            } else {
                // Prepend from the end so the batch keeps its order at the top; skip the since-id tweet.
                final ListIterator<Tweet> iter = tweets.listIterator(tweets.size());
                while (iter.hasPrevious()) {
                    final Tweet tweet = iter.previous();
                    if (tweet != null) {
                        // In the newer branch, a tweet without a status, or any tweet when paging
                        // is null, is dropped. Example: for [A(110), B(105), C(100)] with sinceId
                        // 100, C is skipped, then B and A are prepended, so the top of the list
                        // reads A, B.
                        if (tweet.hasStatus() && paging != null) {
                            if (tweet.getId() != paging.getSinceId()) {
                                adapter.prepend(tweet);
                            }
                        }
                    }
                }
            }
        }
        // Keys already in the cache keep their values; only new keys are added.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String currentVal = cache.get(entry.getKey());
                if (currentVal == null) {
                    cache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // loadTask is cleared before hideRefreshing, so that call does not cancel the task that
        // has just finished.
        loadTask = null;
        hideRefreshing();
        loading = false;
    }

    @Override
    public final void onError(final String errorMessage) {
        // Shows only the message; the spinner and the loading flag are left as they are.
        final Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter13128_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances, passing this activity and the
        // fixed key "material".
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The group id of the context menu item carries the adapter position of the tweet.
        final int pos = item.getGroupId();
        final int itemId = item.getItemId();
        if (itemId == R.id.follow_user) {
            // Passes the position and the value 1 on to the adapter.
            adapter.openTweet(this, pos, 1);
            handled = true;
        } else if (itemId == R.id.share) {
            // A negative position means the item does not come from the list, so the superclass
            // handles it.
            if (pos < 0) {
                handled = super.onContextItemSelected(item);
            } else {
                final Intent shareIntent = createShareIntent(pos);
                if (shareIntent != null) {
                    // A device with no app that accepts the share is ignored silently; the item
                    // still counts as handled, even when no intent could be built.
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                handled = true;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Twitter13128_activity_title);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // The activity id is resolved only once per instance; -1 marks it as unset.
        if (activityId == -1) {
            activityId = AppIdProvider.getActivityId(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The screen name must be read before loadOlderTweets at the end of this method, because
        // loadTweets passes it to the task.
        final Resources resources = getApplicationContext().getResources();
        if (resources != null) {
            screenName = resources.getString(R.string.Twitter13128_screen_name);
            listName = resources.getString(R.string.Twitter13128_list_name);
            searchString = resources.getString(R.string.Twitter13128_search_string);
        }
        // The adapter starts empty, so the first buildOlderPaging call returns null.
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        // Load older tweets once the end of the list is visible.
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // For example, with 5 visible children, the first visible at position 15
                        // and 20 items in total, 15 + 5 >= 20, so older tweets are requested. The
                        // condition also holds when the list is shorter than the screen.
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                        if (!loading) {
                            if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                                loadOlderTweets();
                            }
                        }
                    }
                }
        );

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refreshTweets();
                }
            });
        }
        // The first load uses the older-tweets path. With the empty adapter its paging is null, so
        // the task runs without a max id.
        loadOlderTweets();
        // Places a content ad into contentAdLayout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.CONTENT,false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a load has already started, so the refresh item is expanded
        // here to match the spinner.
        if (loading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as onCreate does when the delayed ad-load
        // callback runs.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.CONTENT,false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean results = false;
        final int itemId = item.getItemId();
        // The refresh item uses the same guarded path as a swipe, so it cannot overlap a running
        // load.
        if (itemId == R.id.refresh) {
            refreshTweets();
            results = true;
        } else {
            results = super.onOptionsItemSelected(item);
        }
        return results;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the spinner and cancels any task stored in loadTask. The loading flag is not
        // changed here; only onResult and onRateLimited clear it.
        hideRefreshing();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The findViewById lookups in onCreate depend on the ids in this layout, such as
        // swipe_container, recycler and contentAdLayout.
        setContentView(R.layout.twitter_main);
    }
}
