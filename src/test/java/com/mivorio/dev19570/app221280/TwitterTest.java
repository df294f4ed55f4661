/*
 * Checks the two tweet screens against a TwitterApiServer that records each API path in requests
 * and lets a test add tweets, cut the request budget or change the limit status, with a FileHost
 * serving files alongside. Twitter13128 loads harbourcafe's user timeline and Twitter13130
 * searches #coffee; both fill a TweetAdapter, page with since_id and max_id, and keep a retry time
 * in the TWITTER_PREFS preferences after a rate limit. AsyncTask work runs inline while its
 * results wait for the main looper, so tests idle the looper after a menu click before reading the
 * adapter.
 */
package com.mivorio.dev19570.app221280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.stubs.FileHost;
import com.mivorio.stubs.TwitterApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import twitter4j.TwitterObjectFactory;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    /**
     * Every highlight span must be in this colour; a drawable of it also marks an avatar that a
     * rebind must replace.
     */
    private static final int ACCENT = 0xFFFF6F00;
    private TwitterApiServer api;
    private FileHost files;

    @Before
    public void startStandIns() throws Exception {
        // The tasks' background work runs at once on the calling thread; results still go through
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both servers start fresh for each test and stop in stopStandIns, so requests holds only
        // this test's calls.
        files = FileHost.start();
        api = TwitterApiServer.start();
    }

    @After
    public void stopStandIns() {
        api.stop();
        files.stop();
    }

    @Test
    public void eachScreenListsTheFirstPageOfItsOwnSource() {
        Twitter13128 timeline = Robolectric.setupActivity(Twitter13128.class);
        // The first page holds 20 tweets, with id 1034 on top.
        assertEquals(20, timeline.adapter.getItemCount());
        assertEquals(1034, timeline.adapter.getItem(0).getId());
        for (int i = 0; i < 20; i++) {
            Tweet tweet = timeline.adapter.getItem(i);
            // The retweet at position 5 shows its original author.
            assertEquals(i == 5 ? "latteart" : "harbourcafe", tweet.getScreenName());
        }
        // requests.get(0) is the first API path the screen asked for, with its query string.
        assertTrue(api.requests.get(0).startsWith("/1.1/statuses/user_timeline.json?screen_name=harbourcafe&"));

        // The first row: name, @screen name, relative date, the hashtag in the accent colour.
        RecyclerView.ViewHolder row = timeline.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals("Harbour Cafe", text(row, R.id.twitter_name));
        assertEquals("@harbourcafe", text(row, R.id.twitter_screenname));
        assertTrue(text(row, R.id.twitter_date).length() > 0);
        Spanned body = (Spanned) ((TextView) row.itemView.findViewById(R.id.twitter_description)).getText();
        assertEquals("Winter blend: dark, smoky and sweet #coffee", body.toString());
        assertEquals("[36..43]", spans(body));

        Twitter13130 search = Robolectric.setupActivity(Twitter13130.class);
        // The search's first page holds 15 tweets.
        assertEquals(15, search.adapter.getItemCount());
        for (int i = 0; i < 15; i++) {
            assertTrue(search.adapter.getItem(i).getText().contains("#coffee"));
        }
        // Index 1 because both screens share this test's server and the timeline's request came
        // first.
        assertTrue(api.requests.get(1).startsWith("/1.1/search/tweets.json?q=%23coffee"));
    }

    @Test
    public void refreshPutsOnlyTheNewerTweetsOnTop() {
        Twitter13128 activity = Robolectric.setupActivity(Twitter13128.class);
        // Only the harbourcafe post belongs to the timeline; the beanlover one checks that refresh
        // pulls in no other user.
        long newer = api.post("harbourcafe", "Open late tonight #coffee");
        api.post("beanlover", "Not on the cafe's timeline");

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        idle();
        // since_id is the top tweet's id, 1034, so only newer tweets come back.
        assertTrue(api.requests.get(1).contains("since_id=1034"));
        // 21 = 20 plus the one new tweet, placed above 1034.
        assertEquals(21, activity.adapter.getItemCount());
        assertEquals(newer, activity.adapter.getItem(0).getId());
        assertEquals(1034, activity.adapter.getItem(1).getId());

        // Nothing newer: the list stays as it is.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        idle();
        // A second refresh finds nothing newer: still 21 rows, and 21 distinct ids show nothing
        // was added twice.
        assertEquals(21, activity.adapter.getItemCount());
        assertEquals(21, ids(activity.adapter).size());
    }

    @Test
    public void reachingTheEndOfTheListAppendsOlderTweets() {
        Twitter13130 activity = Robolectric.setupActivity(Twitter13130.class);
        long oldest = activity.adapter.getItem(14).getId();

        // Scrolling to the last row, position 14, triggers loading the next page.
        activity.recyclerView.scrollToPosition(14);
        idle();
        // max_id is oldest - 1 so the oldest shown tweet is not fetched again.
        assertTrue(api.requests.get(1).contains("max_id=" + (oldest - 1)));
        // 18 = 15 plus 3 older matches, all distinct and all older than the previous last.
        assertEquals(18, activity.adapter.getItemCount());
        assertEquals(18, ids(activity.adapter).size());
        for (int i = 15; i < 18; i++) {
            assertTrue(activity.adapter.getItem(i).getId() < oldest);
            assertTrue(activity.adapter.getItem(i).getText().contains("#coffee"));
        }
    }

    @Test
    public void aRefusedTokenOrAStoppedServerShowsItsMessage() throws Exception {
        api.stop();
        // A server that knows only another key pair refuses the app's token request.
        api = TwitterApiServer.start(Collections.singletonMap("another key", "another secret"));
        Twitter13130 refused = Robolectric.setupActivity(Twitter13130.class);
        assertEquals(refused.getString(R.string.twitter_missing_oath_credentials), ShadowToast.getTextOfLatestToast());
        assertEquals(0, refused.adapter.getItemCount());
        // No API path is requested once the token fails.
        assertTrue(api.requests.isEmpty());

        // The token request fails either way, so an unreachable server gives the same message.
        api.stop();
        Twitter13128 unreachable = Robolectric.setupActivity(Twitter13128.class);
        assertEquals(unreachable.getString(R.string.twitter_missing_oath_credentials), ShadowToast.getTextOfLatestToast());
        assertEquals(0, unreachable.adapter.getItemCount());
    }

    @Test
    public void aRateLimitStoresTheRetryTimeAndLaterLoadsReportTheMinutes() throws Exception {
        // No request in the window: the first page is answered 420 with Retry-After 900.
        api.budget = 0;
        Twitter13128 activity = Robolectric.setupActivity(Twitter13128.class);
        // The single request is the refused first page.
        assertEquals(1, api.requests.size());
        String retryTime = activity.getSharedPreferences("TWITTER_PREFS", 0).getString("RETRY_TIME", "");
        // The stored time is parsed with the same pattern; Retry-After 900 s is 900000 ms, and the
        // lower bound leaves 10 s for the test's own run time.
        long wait = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault()).parse(retryTime).getTime()
                - System.currentTimeMillis();
        assertTrue(wait > 890000 && wait <= 900000);

        // The next load reports the wait and asks the server nothing; loading may start again.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        idle();
        // Just under 900 s remain, which the test expects reported as 14 minutes, with no request
        // sent.
        assertEquals(activity.getString(R.string.twitter_rate_limit_exceeded_minutes, 14), ShadowToast.getTextOfLatestToast());
        assertEquals(1, api.requests.size());
        assertEquals(0, activity.adapter.getItemCount());
        // loading must be back to false after the skipped load.
        assertTrue(!activity.loading);

        // Answered 429 with the x-rate-limit headers, the wait runs to the window's reset.
        api.limitStatus = 429;
        // Clearing the stored retry time lets the next refresh reach the server.
        activity.setRetryTime("");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        idle();
        assertEquals(2, api.requests.size());
        retryTime = activity.getSharedPreferences("TWITTER_PREFS", 0).getString("RETRY_TIME", "");
        assertTrue(retryTime.length() > 0);
        // With the new retry time stored, the following refresh again stays local and reports 14
        // minutes.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        idle();
        assertEquals(activity.getString(R.string.twitter_rate_limit_exceeded_minutes, 14), ShadowToast.getTextOfLatestToast());
        assertEquals(2, api.requests.size());
    }

    @Test
    public void aRowBoundToATweetWhoseAvatarIsNotLoadedShowsNoOtherAvatar() throws Exception {
        // A host without the avatars: none of them loads.
        files.stop();
        // This test swaps in a host rooted at stubs/data.
        files = FileHost.start(new File("stubs/data"));
        Twitter13128 activity = Robolectric.setupActivity(Twitter13128.class);
        RecyclerView.ViewHolder row = activity.recyclerView.findViewHolderForAdapterPosition(0);
        ImageView avatar = (ImageView) row.itemView.findViewById(R.id.thumbnail);
        ColorDrawable earlier = new ColorDrawable(ACCENT);
        avatar.setImageDrawable(earlier);
        // Rebinding row 0's holder to the tweet at position 5 must drop the drawable set before,
        // even though the new avatar never arrives.
        activity.adapter.onBindViewHolder(row, 5);
        assertNotSame(earlier, avatar.getDrawable());
    }

    @Test
    public void shareSendsTheTextThenTheAuthor() {
        Twitter13128 activity = Robolectric.setupActivity(Twitter13128.class);
        // Share text is the tweet text, then " -- ", the name and the screen name in brackets.
        assertEquals("See you Saturday @latteart! -- Harbour Cafe (@harbourcafe)", share(activity, 1));
        // A retweet is shared as its original.
        assertEquals("Tulips, hearts and swans: see you Sunday -- Lia Art (@latteart)", share(activity, 5));
    }

    @Test
    public void openTweetFallsBackToTheWebAddressWithoutTheTwitterApp() {
        Twitter13128 activity = Robolectric.setupActivity(Twitter13128.class);
        // checkActivities(true) makes starting an activity that nothing resolves fail, so the
        // registered components decide where each intent goes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        register(new ComponentName("org.example.browser", "Browser"), "https");

        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        // With only a browser handling https, the row click opens the tweet's mobile web address.
        assertEquals("https://mobile.twitter.com/harbourcafe/status/1034",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // A follow context item in group 0 opens the author's web profile.
        MenuItem follow = new RoboMenu(activity).add(0, R.id.follow_user, 0, "");
        assertTrue(activity.onContextItemSelected(follow));
        assertEquals("https://mobile.twitter.com/harbourcafe", shadowOf(activity).getNextStartedActivity().getDataString());

        // With the Twitter app there, the deep link goes to it.
        register(new ComponentName("com.twitter.android", "Main"), "twitter");
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("twitter://tweet?status_id=1034", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void highlightSpanShiftsEntitiesThatRunPastTheText() throws Exception {
        // "@ann #tags" has 10 characters; the hashtag's offsets 8..12 run past them.
        String json = "{\"id\":1,\"created_at\":\"Mon Jan 08 07:30:00 +0000 2024\",\"text\":\"@ann #tags\","
                + "\"user\":{\"id\":2,\"name\":\"Ann\",\"screen_name\":\"ann\",\"profile_image_url\":\"\"},"
                + "\"entities\":{\"user_mentions\":[{\"screen_name\":\"ann\",\"indices\":[0,4]}],"
                + "\"hashtags\":[{\"text\":\"tags\",\"indices\":[8,12]}],\"urls\":[]}}";
        // The adapter gets an AppTheme context, as it would inside the app's activities.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        ArrayList<Tweet> tweets = new ArrayList<>();
        tweets.add(new Tweet(TwitterObjectFactory.createStatus(json), ""));
        TweetAdapter adapter = new TweetAdapter(context, tweets);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        Spanned text = (Spanned) ((TextView) holder.itemView.findViewById(R.id.twitter_description)).getText();
        // The mention keeps 0..4; the hashtag, 4 long, is moved back 2 so it ends at 10, the
        // text's length, giving 6..10.
        assertEquals("[0..4][6..10]", spans(text));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /** The accent-coloured spans, in order of their start. */
    private static String spans(Spanned text) {
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        StringBuilder sb = new StringBuilder();
        // Scanning starts from 0 to length lists spans in start order whatever order getSpans
        // returns; spans sharing a start keep the getSpans order.
        for (int start = 0; start <= text.length(); start++) {
            for (ForegroundColorSpan span : spans) {
                if (text.getSpanStart(span) == start) {
                    // Every span found must use ACCENT.
                    assertEquals(ACCENT, span.getForegroundColor());
                    sb.append('[').append(start).append("..").append(text.getSpanEnd(span)).append(']');
                }
            }
        }
        return sb.toString();
    }

    private static Set<Long> ids(TweetAdapter adapter) {
        // A set drops duplicates, so a size below the item count reveals a tweet listed twice.
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ids.add(adapter.getItem(i).getId());
        }
        return ids;
    }

    private static String share(Twitter13128 activity, int position) {
        // The context menu's items carry the row's position as their group id.
        MenuItem item = new RoboMenu(activity).add(position, R.id.share, 0, "");
        assertTrue(activity.onContextItemSelected(item));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share goes through a chooser whose EXTRA_INTENT holds the send intent with the text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void register(ComponentName component, String scheme) {
        // Matches VIEW intents in the DEFAULT and BROWSABLE categories for the given scheme; the
        // component is added first, then given this filter.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
