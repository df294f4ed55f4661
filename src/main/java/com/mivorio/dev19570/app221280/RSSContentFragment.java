/*
 * Shows one feed item in an ExtendedWebView. newInstance packs the item's fields and the
 * open-in-app flag into the arguments Bundle, and onCreateView reads them back. With the flag and
 * a link it loads the page; otherwise it builds a small HTML page from the title, date and
 * content. The web view is kept in a field so the refresh menu item can reach it after the view
 * exists.
 */
package com.mivorio.dev19570.app221280;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

/**
 * One article: its title, date and content, or in open-link-in-app mode the linked page, which the
 * refresh item reloads.
 */
public class RSSContentFragment extends Fragment {
    private ExtendedWebView webView;

    /**
     * The fields travel through setArguments rather than constructor parameters, so Android can
     * rebuild the fragment with the same item after recreation.
     */
    public static RSSContentFragment newInstance(String title, String link, String content, String date,
                                                 boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", date);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment gets no menu callbacks, and the refresh item would never
        // reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String link = args.getString("link");
        webView = (ExtendedWebView) inflater.inflate(R.layout.rss_content_fragment, container, false);

        // Both conditions are needed: with openLinkInApp true but an empty link, the item falls
        // back to the HTML built from its own fields.
        if (args.getBoolean("openLinkInApp") && !TextUtils.isEmpty(link)) {
            // Pages reached from the link stay in the app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(link);
        } else {
            // Title and date are escaped as plain text, while content goes in unescaped so its
            // markup renders.
            String html = "<h2>" + TextUtils.htmlEncode(args.getString("title")) + "</h2><p><small>"
                    + TextUtils.htmlEncode(args.getString("date")) + "</small></p>" + args.getString("content");
            // The link is the base URL, so relative links and images inside the content resolve
            // against the item's page.
            webView.loadDataWithBaseURL(link, html, "text/html", "utf-8", null);
        }
        return webView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The field is only set in onCreateView, so a menu event before that is passed to the
        // superclass.
        if (item.getItemId() == R.id.refresh && webView != null) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
