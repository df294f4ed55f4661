package com.mivorio.dev19570.app221280;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells WebViewPager whether the page itself can still scroll sideways.
 */
public class ExtendedWebView extends WebView {

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A negative direction asks about scrolling left, a positive one about scrolling right.
     */
    public boolean canScrollHorizontal(int direction) {
        return canScrollHorizontally(direction);
    }
}
