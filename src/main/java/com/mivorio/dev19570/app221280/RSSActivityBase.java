/*
 * Runs a feed list screen that keeps one feed's channel row current and shows its items. On create
 * and resume it registers a receiver for the feed-starting broadcast and calls refreshFeed.
 * refreshFeed inserts the feed URL as a channel and reads its last_update; if a fetch is due, it
 * blanks that field, registers a response receiver and starts RssService. When a matching
 * broadcast reports the fetch finished, the response receiver collapses the refresh action,
 * unregisters itself and stamps last_update. Loader 1 lists the channel's items, and onPause
 * unregisters both receivers and stops the service.
 */
package com.mivorio.dev19570.app221280;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity
      implements android.support.v4.app.LoaderManager.LoaderCallbacks,
      ListListeners.ItemClickListener, ListListeners.ItemShareListener {

   /**
    * getOpenMode returns one of these constants, and onItemClick switches on it; values hands out
    * a clone so callers cannot alter the shared array.
    */
   public static final class LinkOpenMode {
      public static final int OPEN_IN_APP = 1;
      public static final int OPEN_IN_APP_WITH_FLAG = 2;
      public static final int OPEN_IN_BROWSER = 3;

      private static final int[] OPEN_MODES = new int[] {
         OPEN_IN_APP,
         OPEN_IN_APP_WITH_FLAG,
         OPEN_IN_BROWSER,
      };

      public static int[] values() {
         return OPEN_MODES.clone();
      }

      protected LinkOpenMode() {
      }
   }

   /**
    * The URL of this feed screen. Both receivers compare the incoming "URL" extra against it.
    */
   private String feedUrl;

   /**
    * Stays null until onCreateOptionsMenu runs, which is why showRefreshAction may have to defer
    * through refreshPending.
    */
   private MenuItem refreshItem;
   private RSSStartReceiver startReceiver;
   private RSSResponseReceiver responseReceiver;
   private boolean refreshPending;

   /**
    * A value of -1 means no id has been looked up yet; onCreate asks AppIdProvider only in that
    * case.
    */
   int activityId = -1;

   /**
    * Stays -1 until refreshFeed parses it from the inserted channel URI; the item loader and both
    * last_update writes select rows by it.
    */
   private long channelId = -1;

   /**
    * The null check makes repeated calls from onCreate and onResume register only once; onPause
    * clears the field so the next resume registers again.
    */
   private void registerStartReceiver() {
      if (startReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev19570.app221280.intent.action.FEED_STARTING");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         startReceiver = new RSSStartReceiver();
         registerReceiver(startReceiver, intentFilter);
      }
   }

   protected abstract int getOpenMode();

   @Override
   public final void onItemClick(Cursor cursor, int position) {
      if (position >= 0) {
         Intent intent = null;
         String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

         switch (getOpenMode()) {
            case LinkOpenMode.OPEN_IN_BROWSER:
               try {
                  IntentUtils.openInBrowser(this, link);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
               }
               // Browser mode leaves intent null, so the detail-launch block below is skipped.
               break;

            case LinkOpenMode.OPEN_IN_APP:
               intent = new Intent(this, getDetailActivityClass());
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               // The two in-app modes differ only in this flag, which RSSContentActivity reads to
               // choose between menus with and without refresh.
               intent.putExtra("OPEN_LINK_IN_APP", false);
               break;

            case LinkOpenMode.OPEN_IN_APP_WITH_FLAG:
               intent = new Intent(this, getDetailActivityClass());
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.putExtra("OPEN_LINK_IN_APP", true);
               break;
         }

         if (intent != null) {
            // POSITION and CHANNELID let the detail screen load the same channel's items and open
            // on the tapped row.
            intent.putExtra("POSITION", position);
            intent.putExtra("CHANNELID", channelId);
            intent.putExtra("FEED_LIST_ACTIVITY_TITLE",
                            AppIdProvider.getActivityTitle(this, activityId));
            intent.putExtra("SUPPRESS_ADMOB",
                            false);
            intent.putExtra("SUPPRESS_ADS", false);
            intent.putExtra("UP_INTENT", getUpIntent());
            intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
            intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss90915);

            try { IntentLauncher.launch(this, intent); } catch (ActivityNotFoundException e) {}
         }
      }
   }

   public final void refreshFeed(boolean force) {
      // A non-null response receiver means a fetch is already in flight, so later calls do nothing
      // until it finishes or onPause unregisters it.
      if (responseReceiver == null) {
         if (feedUrl != null && !feedUrl.equals("")) {
            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);

            // The returned URI's id becomes channelId, so the loader and the updates below address
            // this feed's row.
            Uri uri = cr.insert(FeedProvider.ChannelsTable.CONTENT_URI, values);
            String formattedCurrentDate = DateUtils.getCurrentDateString();

            boolean doLoad = false;

            // Does this update need to be deferred ?
            Cursor cursor = cr.query(uri, null, null, null, null);

            // If the query returns no row, doLoad stays false and no fetch starts.
            if (cursor != null && cursor.moveToFirst()) {
               channelId = ContentUris.parseId(uri);

               if (!force) {
                  String last_update =
                        cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

                  if (last_update == null || last_update.equals("")) {
                     doLoad = true;
                  } else {
                     Date lastUpdate = DateUtils.parseDate(last_update);

                     if (lastUpdate != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(lastUpdate);
                        // The feed counts as fresh for five minutes. If last_update was 10:00, the
                        // cutoff is 10:05: at 10:03 compareTo is positive and nothing loads, and
                        // at 10:06 it is negative and a load starts. If either date fails to
                        // parse, result is -1, so a load starts.
                        calendar.add(Calendar.MINUTE, 5);

                        Date cutoff = calendar.getTime();
                        Date now = DateUtils.parseDate(formattedCurrentDate);

                        int result;

                        if (cutoff == null || now == null) {
                           result = -1;
                        } else {
                           result = cutoff.compareTo(now);
                        }

                        doLoad = result < 0;
                     } else {
                        doLoad = true;
                     }
                  }
               } else {
                  // A forced refresh from the menu skips the age check.
                  doLoad = true;
               }

               cursor.close();
               cursor = null;
            }

            if (doLoad) {
               if (!force) {
                  // Only automatic refreshes call showLoading; a manual refresh relies on the menu
                  // action alone.
                  showLoading();
               }

               // Refresh the Channel
               IntentFilter intentFilter = new IntentFilter("com.mivorio.dev19570.app221280.intent.action.FEED_PROCESSED");
               intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
               responseReceiver = new RSSResponseReceiver();
               // The receiver is registered before the service starts, so the finished broadcast
               // has a listener when it arrives.
               registerReceiver(responseReceiver, intentFilter);

               // Set the last update date to '' - effectively invalidating the Channel.
               values = new ContentValues();
               // Blanking last_update makes any later non-forced refreshFeed load again if this
               // fetch never completes.
               values.put("last_update", "");
               cr.update(FeedProvider.ChannelsTable.CONTENT_URI,
                         values,
                         "_id=?",
                         new String[] {"" + channelId});

               // Call into the service to automatically fetch the feed
               Intent i = new Intent(this, RssService.class);
               i.putExtra("URL", feedUrl);
               i.putExtra("CHANNEL_ID", channelId);
               i.putExtra("MEDIA_SUPPORT", isMediaSupported());
               i.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
               startService(i);
            } else {
               unregisterResponseReceiver();
            }
         }
      }
   }

   protected abstract String getFeedUrl();

   @Override
   public final void onItemShare(Cursor cursor, int position) {
      // Shares the row's link as plain text through a chooser; negative positions are ignored.
      if (position >= 0) {
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         String link = cursor.getString(cursor.getColumnIndexOrThrow(
               "link"));
         intent.putExtra(Intent.EXTRA_TEXT, link.equals("") ? link : link + ": ");
         startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
      }
   }

   protected abstract boolean isMediaSupported();

   protected abstract String getAnalyticsTypeName();
   protected abstract String getAnalyticsTitle();

   protected abstract void onRefreshDone();
   protected abstract void showLoading();

   @Override
   protected String getActivityTitleForAnalytics() {
      return getAnalyticsTitle();
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return getAnalyticsTypeName();
   }

   protected abstract Class<?> getDetailActivityClass();

   protected abstract Intent getUpIntent();

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Expands the refresh action only for starting broadcasts whose URL extra equals this screen's
    * feedUrl.
    */
   public class RSSStartReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String url = intent.getStringExtra("URL");

         if (url != null && url.equals(feedUrl)) {
            showRefreshAction();
         }
      }
   }

   public class RSSResponseReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String url = intent.getStringExtra("URL");
         boolean isStart = intent.getBooleanExtra("STARTING", false);

         boolean doHandle = false;
         // An action equal to the starting action is handled whatever its URL; any other action is
         // handled only when the URL matches.
         boolean isStartAction =
               intent.getAction().equals("com.mivorio.dev19570.app221280.intent.action.FEED_STARTING");

         if (isStartAction) {
            doHandle = true;
         } else {
            // If URL matches
            if (url != null && url.equals(feedUrl)) {
               doHandle = true;
            }
         }

         if (doHandle) {
            // Only a broadcast that is neither flagged STARTING nor the starting action ends the
            // refresh; the others keep the action expanded.
            if (!isStart && !isStartAction) {
               hideRefreshAction();
               unregisterResponseReceiver();

               // Update the last update date
               String formattedCurrentDate = DateUtils.getCurrentDateString();
               ContentResolver cr = getContentResolver();
               ContentValues values = new ContentValues();
               values.put("last_update",
                          formattedCurrentDate);
               // Writing the current date restarts the five-minute window that refreshFeed checks.
               cr.update(FeedProvider.ChannelsTable.CONTENT_URI,
                         values,
                         "_id=?",
                         new String[] {"" + channelId});
            } else {
               showRefreshAction();
            }
         }
      }
   }

   protected final void unregisterResponseReceiver() {
      if (responseReceiver != null) {
         unregisterReceiver(responseReceiver);
         responseReceiver = null;
      }
   }

   /**
    * If the menu does not exist yet, the request is remembered in refreshPending and replayed by
    * onCreateOptionsMenu.
    */
   protected final void showRefreshAction() {
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         refreshPending = false;
      } else {
         refreshPending = true;
      }
   }

   protected final void hideRefreshAction() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }

      // onRefreshDone runs even when there is no menu item, so subclasses are told the refresh
      // ended in every case.
      onRefreshDone();

      refreshPending = false;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Called when the activity is first created.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      feedUrl = getFeedUrl();

      if (activityId == -1) {
         activityId = AppIdProvider.getActivityId(this);
      }

      registerStartReceiver();

      // refreshFeed runs before initLoader so channelId is already set when onCreateLoader builds
      // its selection.
      refreshFeed(false);

      if (feedUrl != null && !feedUrl.equals("")) {
         getSupportLoaderManager().initLoader(1,
                                              null, this);
      }

      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
            "thumb"};

      String selectionClauseArg = "channel_id = ?";
      // Selects only this channel's items, using the channelId set by refreshFeed.
      String[] selectionArgs = new String[] {Long.toString(channelId)};

      return new CursorLoader(this,
                                              FeedProvider.ItemsTable.CONTENT_URI,
                                              projection,
                                              selectionClauseArg,
                                              selectionArgs,
                                              null);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      refreshItem = menu.findItem(R.id.refresh);

      if (refreshPending) {
         showRefreshAction();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void onLoadFinished(Loader loader, Object data) {
      // If this is our cursor - fill the list
      Cursor cursor = (Cursor) data;

      switch (loader.getId()) {
         // Only loader id 1, the one started in onCreate, feeds the list.
         case 1:
            swapCursor(cursor);
            break;
      }
   }

   @Override
   public void onLoaderReset(Loader loader) {
      swapCursor(null);
   }

   /** Called when an option item has been selected. */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {

         case R.id.refresh:
            // Passing true bypasses the five-minute freshness check.
            refreshFeed(true);
            return true;

         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Both receivers are dropped and the service stopped, so no broadcast reaches a paused
      // screen; onResume re-registers and checks freshness again.
      if (startReceiver != null) {
         unregisterReceiver(startReceiver);
         startReceiver = null;
      }

      unregisterResponseReceiver();

      hideRefreshAction();

      // Stop the service
      stopService(new Intent(this, RssService.class));
   }

   @Override
   protected void onResume() {
      super.onResume();

      registerStartReceiver();

      refreshFeed(false);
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
