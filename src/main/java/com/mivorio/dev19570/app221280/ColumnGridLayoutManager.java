/*
 * A GridLayoutManager that treats its span count as a wanted column count and, on tablets, adjusts
 * it to the RecyclerView's real width. onAttachedToWindow keeps a weak reference to the
 * RecyclerView and recomputes the spans. If the view has no width yet, computeSpanCount registers
 * a one-shot layout listener that recomputes once layout is done. setSpanCount stores every count
 * it receives, computed ones included, in columnCount, which is the base for the next computation.
 */
package com.mivorio.dev19570.app221280;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    /**
     * Held weakly and cleared on detach. While it is empty, computeSpanCount returns the column
     * count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference(null);

    protected final class SpanRefreshListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRefreshListener(RecyclerView recycler) {
            this.recyclerView = recycler;
        }

        /**
         * Removes itself first so it fires only once. The removal method was renamed in Jelly
         * Bean, hence the version check.
         */
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return columnCount;
        }
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRefreshListener(recyclerView));
            return columnCount;
        } else if (DeviceUtils.isTablet(recyclerView.getContext())) {
            // The target column width is the screen width split into columnCount columns. Larger
            // counts are tried until the gap to the target starts growing. Example: a 1200 px
            // screen with columnCount 3 targets 400. A 1000 px list gives a gap of 67 for 3
            // columns and 150 for 4, so the loop returns 3.
            int itemMinWidth = DeviceUtils.getScreenWidth(recyclerView.getContext()) / columnCount;
            int minDelta = Integer.MAX_VALUE;
            int bestCount = columnCount;
            int lastDelta = Integer.MAX_VALUE;
            // Try up to nine extra columns and keep the count whose column width is closest to the target
            for (int i = 0; i < 9; i++) {
                int newColumnCount = columnCount + i;
                int delta = Math.abs((recyclerView.getWidth() / newColumnCount) - itemMinWidth);
                if (delta < minDelta) {
                    minDelta = delta;
                    bestCount = newColumnCount;
                } else if (delta > lastDelta) {
                    return bestCount;
                }
                lastDelta = delta;
            }
            return bestCount;
        } else {
            return columnCount;
        }
    }

    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }

    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference(view);
        setSpanCount(computeSpanCount(this.columnCount));
    }

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference(null);
    }
}
