// Stands in for the ad SDK (no ad network here): the horizontal list of a native ad's cards.
package com.facebook.ads.internal.view.hscroll;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class HScrollViewBase extends HorizontalScrollView {
    public HScrollViewBase(Context context) {
        super(context);
    }
}
