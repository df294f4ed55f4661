/*
 * Shows a channel's articles in a pager, one RSSContentFragment per cursor row. Each fragment gets
 * the row's title, link, the text chosen by getContentText and a publication date relative to now.
 * getMenuResId shows the menu with refresh only when links open in the app and the current article
 * has a link.
 */
package com.mivorio.dev19570.app221280;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    public final class ClassicFragmentAdapter extends ArticlePagerAdapter {
        public ClassicFragmentAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String content = getContentText(cursor);
            String formattedDate = "";

            String dateStr = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));

            // A missing or unparsable pubdate leaves the date string empty rather than failing.
            if (dateStr != null && !dateStr.equals("")) {
                Date date = DateUtils.parseDate(dateStr);
                Date now = new Date();

                if (date != null) {
                    formattedDate = DateUtils.formatRelativeDate(date, now);
                }
            }

            return RSSContentFragment.newInstance(title, link, content, formattedDate, openLinkInApp);
        }
    }

    @Override
    protected final ArticlePagerAdapter createAdapter() {
        return new ClassicFragmentAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createPager() {
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected final int getMenuResId() {
        String link = "";

        Cursor cursor = adapter.getCursor();

        // If there is no cursor or pager, or the pager's current index is not a valid row, link
        // stays empty and the menu without refresh is chosen.
        if (cursor != null && pager != null && cursor.moveToPosition(pager.getCurrentItem())) {
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }

        return (openLinkInApp && !link.equals("")) ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }
}
