/*
 * Drives the RSS screens end to end under Robolectric: Rss90915 lists a feed's items,
 * RSSClassicContentActivity pages through them, RssService fetches the feed and FeedProvider
 * stores channels and items. Feeds come from a FileHost, either started on its default files or on
 * a body that serveFeed writes into a temporary folder, and the host field is stopped after each
 * test. Opening or refreshing a list only queues a service start; runServices then runs each
 * queued RssService by hand and returns how many ran, which is how the tests count fetches.
 * waitFor polls the main looper until background loads reach the screen, and the row, title and
 * itemCount helpers then read what the screens and the provider hold.
 */
package com.mivorio.dev19570.app221280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.stubs.FileHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RssTest {
    /**
     * Feed file on disk under stubs/; the removal test reads it as the starting body for its own
     * served copy.
     */
    private static final String FEED = "stubs/data/hosts/feeds.example.org/mivorio/news.xml";
    /**
     * Link of the feed item that the removal test expects to vanish once the last item is cut from
     * the served copy.
     */
    private static final String WORKSHOP = "http://feeds.example.org/mivorio/workshop-notes";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Host serving the current test's feed; serveFeed and the tests assign it, and a test that
     * starts several hosts stops the earlier ones itself, since stopHost only sees the last.
     */
    private FileHost host;

    @After
    public void stopHost() {
        // The provider and cursor tests never start a host, so host can still be null here.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void theListOpenedFromTheLauncherShowsTheFeedAndARowOpensTheReader() throws Exception {
        host = FileHost.start();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The launcher's content view has the section ListView as its first child; the Rss90915
        // row is found by looking up its class name in the activity_000_classes array, so the
        // click follows whatever order that array has.
        ListView sections = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Rss90915.class.getName());
        shadowOf(sections).performItemClick(position);
        Intent opened;
        do {
            // The launcher may show an interstitial ad after the section.
            opened = shadowOf(launcher).getNextStartedActivity();
        } while (!Rss90915.class.getName().equals(opened.getComponent().getClassName()));
        // The list is built from the very Intent the launcher sent, so any extras the launcher
        // added reach it.
        Rss90915 list = Robolectric.buildActivity(Rss90915.class, opened).setup().get();

        // Opening the list on a fresh store queues exactly one RssService start, which runServices
        // runs here.
        assertEquals(1, runServices());
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Rows bind after background loading, so the wait needs both three adapter items and three
        // laid-out child views before row() can find their holders.
        waitFor(() -> recycler.getAdapter().getItemCount() == 3 && recycler.getChildCount() == 3);
        // Newest first; the item without a date comes last.
        assertEquals("Harbour walk opens", title(recycler, 0));
        assertEquals("Library hours change", title(recycler, 1));
        assertEquals("Notes from the workshop", title(recycler, 2));
        // The first row's image arrives asynchronously; the wait passes once a drawable is set.
        ImageView image = (ImageView) row(recycler, 0).findViewById(R.id.imageView);
        waitFor(() -> image.getDrawable() != null);
        // The test expects the image view hidden on the third row, and the icon view shown on the
        // second row but hidden on the first.
        assertEquals(View.GONE, row(recycler, 2).findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, row(recycler, 1).findViewById(R.id.iconView).getVisibility());
        assertEquals(View.GONE, row(recycler, 0).findViewById(R.id.iconView).getVisibility());

        // The row's share button shares its link.
        row(recycler, 1).findViewById(R.id.actionView).performClick();
        // The share button starts a chooser whose EXTRA_INTENT holds the send intent; startsWith
        // leaves room for text after the link.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://feeds.example.org/mivorio/library-hours"));

        row(recycler, 1).performClick();
        Intent read = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), read.getComponent().getClassName());
        // The reader gets the clicked row's adapter position and the list's theme through extras.
        assertEquals(1, read.getIntExtra("POSITION", -1));
        assertEquals(R.style.ActivityTheme_Rss90915, read.getIntExtra("ThemeResourceId", 0));

        RSSClassicContentActivity reader = Robolectric.buildActivity(RSSClassicContentActivity.class, read)
                .setup().get();
        // The reader loads its cursor in the background and then moves the pager to the POSITION
        // extra, here 1.
        waitFor(() -> reader.adapter.getCursor() != null && reader.pager.getCurrentItem() == 1);
        // Page 1's arguments carry the item's title and its raw HTML content, tags included.
        Fragment page = reader.adapter.getItem(1);
        assertEquals("Library hours change", page.getArguments().getString("title"));
        assertTrue(page.getArguments().getString("content").contains("opens at <b>8</b>"));
        // The WebView gets its page through loadDataWithBaseURL, so the shadow's last call holds
        // the rendered HTML once the page exists.
        waitFor(() -> currentPage(reader) != null
                && shadowOf((WebView) currentPage(reader)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) currentPage(reader)).getLastLoadDataWithBaseURL().data
                .contains("Library hours change"));

        // The share menu item sends the title, a colon and space, then the link, as plain text.
        assertTrue(shadowOf(reader).clickMenuItem(R.id.share));
        assertEquals("Library hours change: http://feeds.example.org/mivorio/library-hours",
                shadowOf(reader).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Up goes back through UP_INTENT, to the list that opened the reader.
        assertTrue(shadowOf(reader).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(reader).getNextStartedActivity();
        assertEquals(Rss90915.class.getName(), up.getComponent().getClassName());
        // Exact equality: the up intent must carry these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
    }

    @Test
    public void aReaderOfAChannelWithNoItemsBuildsItsMenuAndUpWithoutAnUpIntentLeavesIt() throws Exception {
        // Channel 99 has no rows in the fresh store, so the reader's cursor comes back empty, and
        // the extras carry no UP_INTENT.
        Intent read = new Intent(RuntimeEnvironment.getApplication(), RSSClassicContentActivity.class)
                .putExtra("CHANNELID", 99L).putExtra("OPEN_LINK_IN_APP", true);
        RSSClassicContentActivity reader = Robolectric.buildActivity(RSSClassicContentActivity.class, read)
                .setup().get();
        waitFor(() -> reader.adapter.getCursor() != null);
        assertEquals(0, reader.adapter.getCursor().getCount());
        // Rebuilding the menu with an empty cursor and idling makes that path run with no current
        // item.
        reader.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();

        // With no UP_INTENT extra, Up falls back to starting MainActivity.
        assertTrue(shadowOf(reader).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(),
                shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSecondOpenWithinFiveMinutesFetchesNothingButTheRefreshItemAndAStaleChannelDo() throws Exception {
        host = FileHost.start();
        // The first open fetches, which stamps the channel's last_update.
        ActivityController<Rss90915> first = Robolectric.buildActivity(Rss90915.class).setup();
        assertEquals(1, runServices());
        first.pause().stop().destroy();

        ActivityController<Rss90915> second = Robolectric.buildActivity(Rss90915.class).setup();
        // Within five minutes of that update, neither a new open nor a resume queues a fetch.
        assertEquals(0, runServices());
        second.pause().resume();
        assertEquals(0, runServices());

        // The refresh item fetches however recent the last update is.
        assertTrue(shadowOf(second.get()).clickMenuItem(R.id.refresh));
        assertEquals(1, runServices());
        second.pause().stop().destroy();

        // Six minutes after the last update the channel is stale again.
        ContentValues values = new ContentValues();
        // 6 * 60 * 1000 = 360000 ms, six minutes before now, written as yyyy-MM-dd HH:mm:ss in
        // local time; the null selection updates every channel row.
        values.put("last_update", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
        resolver().update(FeedProvider.ChannelsTable.CONTENT_URI, values, null, null);
        Robolectric.buildActivity(Rss90915.class).setup();
        assertEquals(1, runServices());
    }

    @Test
    public void anItemGoneFromTheFeedIsRemovedAndAChangedOneUpdated() throws Exception {
        // The default feed is copied into a temporary host so the test can rewrite it between
        // fetches.
        File feed = serveFeed(new String(Files.readAllBytes(new File(FEED).toPath()), StandardCharsets.UTF_8));
        Rss90915 list = Robolectric.buildActivity(Rss90915.class).setup().get();
        runServices();
        // The default feed holds three items.
        assertEquals(3, itemCount());

        String text = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // The cut runs from the last <item> through the end of its matching </item>, so the served
        // copy loses its final item, the one the test expects to link to WORKSHOP.
        int start = text.lastIndexOf("<item>");
        text = text.substring(0, start) + text.substring(text.indexOf("</item>", start) + "</item>".length());
        // The first item's title changes as well, so the refresh must both delete the missing item
        // and update one still present.
        Files.write(feed.toPath(), text.replace("Harbour walk opens", "Harbour walk reopens")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        assertEquals(1, runServices());

        // Two items remain: the cut one is deleted from the provider.
        assertEquals(2, itemCount());
        Cursor cursor = resolver().query(FeedProvider.ItemsTable.CONTENT_URI, new String[] {"title"},
                "link = ?", new String[] {WORKSHOP}, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        // The test takes the first row in the provider's default order to be the harbour item, now
        // carrying its new title.
        cursor = resolver().query(FeedProvider.ItemsTable.CONTENT_URI, new String[] {"title"}, null, null, null);
        cursor.moveToFirst();
        assertEquals("Harbour walk reopens", cursor.getString(0));
        cursor.close();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        waitFor(() -> recycler.getAdapter().getItemCount() == 2);

        // A copy cut off inside its last item is a failed fetch: nothing is removed.
        Files.write(feed.toPath(), text.substring(0, text.lastIndexOf("<link>")).getBytes(StandardCharsets.UTF_8));
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        assertEquals(1, runServices());
        // Both items survive the failed fetch.
        assertEquals(2, itemCount());
    }

    @Test
    public void itemsWithoutALinkStayApartAndAnUnreadableDateIsListedLast() throws Exception {
        // Two of the items have no link and both must stay as separate rows; Fair's pubDate is not
        // a date.
        serveFeed("<rss version=\"2.0\"><channel><title>Notes</title>"
                + "<item><title>Fair</title><link>http://feeds.example.org/fair</link>"
                + "<pubDate>sometime next week</pubDate></item>"
                + "<item><title>Bake sale</title><pubDate>Mon, 03 Jun 2024 09:30:00 +0000</pubDate></item>"
                + "<item><title>Choir</title><pubDate>Tue, 04 Jun 2024 09:30:00 +0000</pubDate></item>"
                + "</channel></rss>");
        Rss90915 list = Robolectric.buildActivity(Rss90915.class).setup().get();
        assertEquals(1, runServices());
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        waitFor(() -> recycler.getAdapter().getItemCount() == 3 && recycler.getChildCount() == 3);
        // Choir's pubDate is a day after Bake sale's, so it comes first, and Fair, with no
        // readable date, comes last.
        assertEquals("Choir", title(recycler, 0));
        assertEquals("Bake sale", title(recycler, 1));
        assertEquals("Fair", title(recycler, 2));
    }

    @Test
    public void aFailedFetchStillEndsTheRefresh() throws Exception {
        // Two failures in turn: null means a host with no feed file, the string a body that is not
        // a feed.
        for (String body : new String[] {null, "this is not a feed"}) {
            // Each round stops the previous round's host before starting its own, since stopHost
            // only sees the last one.
            if (host != null) {
                host.stop();
            }
            if (body == null) {
                // No file: the host answers 404.
                host = FileHost.start(folder.newFolder());
            } else {
                serveFeed(body);
            }
            // Deleting every channel makes the next open treat the feed as new, so it fetches at
            // once.
            resolver().delete(FeedProvider.ChannelsTable.CONTENT_URI, null, null);
            ActivityController<Rss90915> controller = Robolectric.buildActivity(Rss90915.class).setup();
            Rss90915 list = controller.get();
            // Idling lets the toolbar menu be built before the refresh item is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            // While the fetch is queued and not yet run, the refresh item shows its expanded
            // action view.
            assertTrue(refresh.isActionViewExpanded());

            assertEquals(1, runServices());
            // The failed fetch still collapses the refresh item, adds no items and stamps
            // last_update.
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(0, itemCount());
            Cursor channel = resolver().query(FeedProvider.ChannelsTable.CONTENT_URI, null, null, null, null);
            channel.moveToFirst();
            assertNotEquals("", channel.getString(channel.getColumnIndexOrThrow("last_update")));
            channel.close();

            // The refresh has ended, so the refresh item fetches again.
            assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
            assertEquals(1, runServices());
            // Each round tears its activity down so the next round starts from a fresh list.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void insertingAKnownChannelReturnsItsRow() {
        // channel() sets each row's title to its link.
        Uri first = resolver().insert(FeedProvider.ChannelsTable.CONTENT_URI, channel("http://a.example/feed"));
        Uri other = resolver().insert(FeedProvider.ChannelsTable.CONTENT_URI, channel("http://b.example/feed"));
        // Inserting a link already stored returns the existing row's Uri instead of adding a row,
        // so the store ends with two channels.
        Uri again = resolver().insert(FeedProvider.ChannelsTable.CONTENT_URI, channel("http://a.example/feed"));
        assertEquals(first, again);
        assertNotEquals(first, other);
        // The returned Uri addresses a single row, queried here on its own.
        Cursor cursor = resolver().query(other, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("http://b.example/feed", cursor.getString(cursor.getColumnIndexOrThrow("link")));
        cursor.close();
        cursor = resolver().query(FeedProvider.ChannelsTable.CONTENT_URI, null, null, null, null);
        assertEquals(2, cursor.getCount());
        cursor.close();
    }

    @Test
    public void getContentTextTakesContentThenDescriptionThenSummary() {
        // The rows step through the fallbacks: an empty string counts as missing just like null,
        // and with nothing left the result is an empty string.
        MatrixCursor cursor = new MatrixCursor(new String[] {"content", "description", "summary"});
        cursor.addRow(new Object[] {"c", "d", "s"});
        cursor.addRow(new Object[] {"", "d", "s"});
        cursor.addRow(new Object[] {null, "", "s"});
        cursor.addRow(new Object[] {null, null, null});
        String[] expected = {"c", "d", "s", ""};
        for (String text : expected) {
            cursor.moveToNext();
            assertEquals(text, RSSContentActivity.getContentText(cursor));
        }
    }

    @Test
    public void anUnparseablePubdateLeavesTheDateBlank() {
        // The activity is only built, not set up, so no layout or loading runs; the adapter gets a
        // null cursor and is fed rows directly through createFragment.
        RSSClassicContentActivity activity = Robolectric.buildActivity(RSSClassicContentActivity.class).get();
        RSSClassicContentActivity.ClassicFragmentAdapter adapter = activity.new ClassicFragmentAdapter(activity, null);
        // Unparseable text and null give a blank date; both the RFC 822 form and the ISO 8601 form
        // are expected to parse.
        String[] dates = {"not a date", null, "Mon, 03 Jun 2024 09:30:00 +0000", "2024-06-03T09:30:00Z"};
        boolean[] blank = {true, true, false, false};
        for (int i = 0; i < dates.length; i++) {
            MatrixCursor cursor = new MatrixCursor(
                    new String[] {"title", "link", "content", "description", "summary", "pubdate"});
            cursor.addRow(new Object[] {"t", "l", "c", null, null, dates[i]});
            cursor.moveToFirst();
            String date = adapter.createFragment(cursor).getArguments().getString("date");
            // The date string is the assertion message, naming the failing case.
            assertEquals(dates[i], blank[i], date.equals(""));
        }
    }

    /**
     * Writes body to feeds.example.org/mivorio/news.xml under a new temporary root, starts a host
     * on that root and returns the file so the test can rewrite it later; callers must stop any
     * earlier host themselves.
     */
    private File serveFeed(String body) throws Exception {
        File root = folder.newFolder();
        File feed = new File(root, "feeds.example.org/mivorio/news.xml");
        feed.getParentFile().mkdirs();
        Files.write(feed.toPath(), body.getBytes(StandardCharsets.UTF_8));
        host = FileHost.start(root);
        return feed;
    }

    /** Runs the services that the screens started, as Android would, and delivers their broadcasts. */
    private static int runServices() {
        // The first idle runs the main-thread work that queues service starts.
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Each queued Intent gets a fresh RssService whose onHandleIntent runs synchronously
            // on this thread, so that fetch is done before the loop moves on.
            Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
            count++;
        }
        // The second idle delivers the broadcasts and UI updates the services posted.
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about ten seconds, idling the main looper each time so
        // posted results land; the final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View row(RecyclerView recycler, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and the
        // assert turns that into a clear failure.
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private static String title(RecyclerView recycler, int position) {
        return ((TextView) row(recycler, position).findViewById(R.id.titleView)).getText().toString();
    }

    private static View currentPage(RSSClassicContentActivity reader) {
        // The pager marks the page it shows with a true user-visible hint; a page without a view
        // yet is skipped, and null means no page is ready.
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint() && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        return null;
    }

    /**
     * Counts every item row in the provider, across all channels.
     */
    private static int itemCount() {
        Cursor cursor = resolver().query(FeedProvider.ItemsTable.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Minimal channel row: the link doubles as the title.
     */
    private static ContentValues channel(String link) {
        ContentValues values = new ContentValues();
        values.put("title", link);
        values.put("link", link);
        return values;
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
