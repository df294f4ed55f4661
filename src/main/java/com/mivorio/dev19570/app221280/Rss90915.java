/*
 * A feed list screen that fills in RSSActivityBase's hooks: the feed URL from a string resource,
 * in-app link opening, the detail activity, the up intent, the analytics names and the parent
 * lookup. It adds the list menu that carries the refresh item. Loading is shown only through that
 * item, so showLoading starts its progress and onRefreshDone leaves it to hideRefreshAction.
 */
package com.mivorio.dev19570.app221280;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * The feed section: lists the items of the feed named by R.string.Rss90915_feed_url and opens them
 * in RSSClassicContentActivity.
 */
public class Rss90915 extends RSSActivityBase {
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss90915_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.Rss90915_feed_url);
    }

    @Override
    protected int getOpenMode() {
        return LinkOpenMode.OPEN_IN_APP;
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected Intent getUpIntent() {
        // CLEAR_TOP with SINGLE_TOP makes up return to a running instance of this list, finishing
        // the activities above it, instead of stacking a new copy.
        return new Intent(this, Rss90915.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected boolean isMediaSupported() {
        return true;
    }

    @Override
    protected String getAnalyticsTypeName() {
        return "RSS";
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.Rss90915_activity_title);
    }

    /**
     * The first load of the feed shows the refresh item's progress, before the service's start
     * broadcast arrives.
     */
    @Override
    protected void showLoading() {
        showRefreshAction();
    }

    /**
     * hideRefreshAction has already ended the refresh item's progress.
     */
    @Override
    protected void onRefreshDone() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from the launcher's class array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether up may lead to a parent is left to the shared checker, asked with this activity
        // and "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
