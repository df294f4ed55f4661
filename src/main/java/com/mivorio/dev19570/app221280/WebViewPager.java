/*
 * A ViewPager that lets an ExtendedWebView child decide whether it scrolls horizontally, so the
 * page can take a swipe before the pager does.
 */
package com.mivorio.dev19570.app221280;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager
{
    public WebViewPager(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    @Override
    protected final boolean canScroll(View view, boolean checkV, int dx, int x, int y)
    {
        if (view instanceof ExtendedWebView)
            return ((ExtendedWebView)view).canScrollHorizontal(-dx);

        return super.canScroll(view, checkV, dx, x, y);
    }
}
