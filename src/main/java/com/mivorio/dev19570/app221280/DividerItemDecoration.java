/*
 * Draws divider drawables between RecyclerView items laid out by a linear, grid or staggered-grid
 * layout manager. getItemOffsets reserves space on item edges sized by the divider's intrinsic
 * width and height. onDraw paints the divider into that space using each child's decorated bounds
 * plus its translation. Both methods refresh a shared GridInfo (span count, orientation, reverse
 * flag) from the layout manager on every call. onDraw also refreshes a shared SpanInfo per child
 * to decide whether a vertical separator is needed, and which edges get dividers depends on
 * orientation, reverse layout and whether the last row is full.
 */
package com.mivorio.dev19570.app221280;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.LinearLayout;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Single theme attribute read in the constructor, so index 0 of the resulting TypedArray is
     * the list divider.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    /**
     * Reused for every child in onDraw so drawing allocates no Rect per item;
     * getDecoratedBoundsWithMargins fills it, and the bounds include the offsets set in
     * getItemOffsets.
     */
    private final Rect bounds = new Rect();
    /**
     * Scratch holder overwritten by fillSpanInfo for each child, so its values belong only to the
     * child most recently passed in.
     */
    private final SpanInfo spanInfo = new SpanInfo();

    private Drawable divider;
    /**
     * Created on first use and refilled on every offset and draw pass, so changes to span count,
     * orientation or reverse layout are picked up.
     */
    private GridInfo gridInfo;
    /**
     * When true, first-row items get their outer-edge divider in onDraw even if the last row is
     * only partly filled.
     */
    private boolean showLastDivider;
    /**
     * When true, getItemOffsets gives every item zero offsets and returns before reading the
     * layout manager.
     */
    private boolean skipDecoration;

    /**
     * Default divider will be used
     */
    public DividerItemDecoration(Context context) {
        // Reads the theme's listDivider drawable; recycle must follow once the value is taken so
        // the TypedArray can be reused.
        final TypedArray array = context.obtainStyledAttributes(ATTRS);
        divider = array.getDrawable(0);
        array.recycle();
    }

    /**
     * Writes the child's starting span and the number of spans it covers. GridLayoutManager is
     * tested before LinearLayoutManager because it is a subclass of it; in the other order every
     * grid item would be reported as span 0 of size 1. Any other layout manager throws
     * UnsupportedOperationException.
     */
    private static void fillSpanInfo(RecyclerView parent, View child, SpanInfo spanInfo) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {

            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) child.getLayoutParams();

            spanInfo.spanIndex = lp.getSpanIndex();
            spanInfo.spanSize = lp.getSpanSize();


        } else if (layoutManager instanceof StaggeredGridLayoutManager) {

            StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) layoutManager;
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) child.getLayoutParams();

            spanInfo.spanIndex = lp.getSpanIndex();
            // A full-span staggered item covers every column; any other staggered item covers
            // exactly one.
            spanInfo.spanSize = lp.isFullSpan() ? sglm.getSpanCount() : 1;


        } else if (layoutManager instanceof LinearLayoutManager) {

            spanInfo.spanIndex = 0;
            spanInfo.spanSize = 1;


        } else {
            throw new UnsupportedOperationException("Incompatible layout manager.");
        }
    }

    /**
     * True for adapter positions in the first row: with spanCount 3, positions 0, 1 and 2; the
     * count assumes one span per item.
     */
    private static boolean isBefore(int position, int spanCount) {
        return position < spanCount;
    }

    /**
     * True when the item ends at the last column, e.g. spanCount 3 with spanIndex 1 and spanSize 2
     * gives 1 + 2 == 3.
     */
    private static boolean isLastSpan(int spanIndex, int spanSize, int spanCount) {
        return spanIndex + spanSize == spanCount;
    }

    /**
     * Copies span count, orientation and reverse flag from the layout manager, counting a plain
     * LinearLayoutManager as one span; same subclass ordering and exception as fillSpanInfo.
     */
    private static void fillGridInfo(RecyclerView parent, GridInfo gridInfo) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {

            GridLayoutManager glm = (GridLayoutManager) layoutManager;

            gridInfo.spanCount = glm.getSpanCount();
            gridInfo.orientation = glm.getOrientation();
            gridInfo.reverseLayout = glm.getReverseLayout();


        } else if (layoutManager instanceof StaggeredGridLayoutManager) {

            StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) layoutManager;

            gridInfo.spanCount = sglm.getSpanCount();
            gridInfo.orientation = sglm.getOrientation();
            gridInfo.reverseLayout = sglm.getReverseLayout();


        } else if (layoutManager instanceof LinearLayoutManager) {

            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;

            gridInfo.spanCount = 1;
            gridInfo.orientation = llm.getOrientation();
            gridInfo.reverseLayout = llm.getReverseLayout();


        } else {
            throw new UnsupportedOperationException("Incompatible layout manager.");
        }

    }

    /**
     * Rounds the index of the last item down to the start of its row and compares. With 10 items
     * and spanCount 3, (9 / 3) * 3 = 9, so only position 9 is in the last row; with 9 items, (8 /
     * 3) * 3 = 6, so positions 6 to 8.
     */
    private static boolean isInLastRow(int position, int spanCount, int childCount) {
        return position >= ((childCount - 1) / spanCount) * spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (skipDecoration) {
            outRect.set(0, 0, 0, 0);
            return;
        }

        // RecyclerView.NO_POSITION (-1) is returned for a view no longer bound to the adapter;
        // isInLastRow is then false for it.
        final int childAdapterPosition = parent.getChildAdapterPosition(view);
        // Count of the whole data set from State, not of attached children, so last-row checks see
        // every item.
        final int childCount = state.getItemCount();

        if (gridInfo == null) {
            gridInfo = new GridInfo(parent);
        } else {
            fillGridInfo(parent, gridInfo);
        }

        final int spanCount = gridInfo.spanCount;
        final int orientation = gridInfo.orientation;
        final boolean reverseLayout = gridInfo.reverseLayout;

        // LinearLayout.VERTICAL has the same value as the VERTICAL constant of the RecyclerView
        // layout managers, so it matches the orientation read from them.
        if (orientation == LinearLayout.VERTICAL) {

            fillSpanInfo(parent, view, spanInfo);

            // In vertical layouts every item reserves space on the same two edges regardless of
            // its row or column; only the edge swaps with reverse layout.
            if (reverseLayout) {
                // draw top and right divider
                outRect.left = 0;
                outRect.top = divider.getIntrinsicHeight();
                outRect.right = divider.getIntrinsicWidth();
                outRect.bottom = 0;
            } else {
                // draw right and bottom divider
                outRect.left = 0;
                outRect.top = 0;
                outRect.right = divider.getIntrinsicWidth();
                outRect.bottom = divider.getIntrinsicHeight();
            }

        } else {
            // Horizontal layouts reserve divider height under each item, and divider width beside
            // it except for items in the last row (the final column of the scrolling list), e.g.
            // position 9 of 10 with spanCount 3.
            if (reverseLayout) {
                // draw left and bottom divider
                outRect.left = isInLastRow(childAdapterPosition, spanCount, childCount) ? 0 : divider.getIntrinsicWidth();
                outRect.right = 0;
                outRect.top = 0;
                outRect.bottom = divider.getIntrinsicHeight();
            } else {
                // draw bottom and right divider
                outRect.left = 0;
                outRect.top = 0;
                // Same last-row rule as the reversed branch, applied to the right edge.
                outRect.right = isInLastRow(childAdapterPosition, spanCount, childCount) ? 0 : divider.getIntrinsicWidth();
                outRect.bottom = divider.getIntrinsicHeight();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Without a layout manager fillGridInfo would throw, so nothing is drawn.
        if (parent.getLayoutManager() == null) {
            return;
        }

        if (gridInfo == null) {
            gridInfo = new GridInfo(parent);
        } else {
            fillGridInfo(parent, gridInfo);
        }

        final int spanCount = gridInfo.spanCount;
        final int orientation = gridInfo.orientation;
        final boolean reverseLayout = gridInfo.reverseLayout;

        if (orientation == LinearLayout.VERTICAL) {

            // Reversed vertical: row dividers sit at the top of each item and the first-row edge
            // divider at the bottom, inside the top offset reserved by getItemOffsets.
            if (reverseLayout) {
                canvas.save();
                int left;
                int right;
                final int childCount = parent.getChildCount();
                final int itemCount = state.getItemCount();
                // True when the item count fills the last row.
                final boolean isLastRowFull = itemCount % spanCount == 0;
                for (int i = 0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    final int childAdapterPosition = parent.getChildAdapterPosition(child);

                    parent.getDecoratedBoundsWithMargins(child, bounds);
                    // Adding translation makes dividers follow items while they animate.
                    left = bounds.left + Math.round(ViewCompat.getTranslationX(child));
                    right = bounds.right + Math.round(ViewCompat.getTranslationX(child));

                    // top divider
                    if ((isLastRowFull || !isInLastRow(childAdapterPosition, spanCount, itemCount))) {

                        // Skipped only for items in a partly filled last row: with 10 items and
                        // spanCount 3, isLastRowFull is false and position 9 gets no top divider,
                        // while with 9 items every item gets one.
                        final int top = bounds.top + Math.round(ViewCompat.getTranslationY(child));
                        final int bottom = top + divider.getIntrinsicHeight();

                        divider.setBounds(left, top, right, bottom);
                        divider.draw(canvas);

                    }

                    // bottom divider
                    if ((isLastRowFull || showLastDivider) && isBefore(childAdapterPosition, spanCount)) {
                        // only skip if last row is not full and if user did not set flag to show last divider

                        final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                        // Edge divider for first-row items (positions below spanCount), drawn only
                        // when the last row is full or showLastDivider is set.
                        final int top = bottom - divider.getIntrinsicHeight();

                        divider.setBounds(left, top, right, bottom);
                        divider.draw(canvas);
                    }

                    // Refilled per child because span index and size differ from item to item.
                    fillSpanInfo(parent, child, spanInfo);

                    // Items ending in the last column get no vertical separator; others get one
                    // drawn inside their right edge, in the width reserved by getItemOffsets.
                    if (!isLastSpan(spanInfo.spanIndex, spanInfo.spanSize, spanCount)) {

                        final int top = bounds.top + Math.round(ViewCompat.getTranslationY(child));
                        final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                        // left is overwritten here, so the separator spans from right minus the
                        // divider width to right.
                        left = right - divider.getIntrinsicWidth();

                        divider.setBounds(left, top, right, bottom);
                        divider.draw(canvas);
                    }
                }
                canvas.restore();
            } else {

                // Non-reversed vertical: the same rules with top and bottom swapped, so row
                // dividers sit at the bottom edge and the first-row edge divider at the top.
                canvas.save();
                int left;
                int right;
                final int childCount = parent.getChildCount();
                final int itemCount = state.getItemCount();
                final boolean isLastRowFull = itemCount % spanCount == 0;
                for (int i = 0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    final int childAdapterPosition = parent.getChildAdapterPosition(child);

                    parent.getDecoratedBoundsWithMargins(child, bounds);
                    left = bounds.left + Math.round(ViewCompat.getTranslationX(child));
                    right = bounds.right + Math.round(ViewCompat.getTranslationX(child));

                    // bottom divider
                    if ((isLastRowFull || !isInLastRow(childAdapterPosition, spanCount, itemCount))) {

                        // Strip is the divider's height tall and ends at the item's decorated
                        // bottom, so it fills the bottom offset.
                        final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                        final int top = bottom - divider.getIntrinsicHeight();

                        divider.setBounds(left, top, right, bottom);
                        divider.draw(canvas);

                    }

                    // top divider
                    if ((isLastRowFull || showLastDivider) && isBefore(childAdapterPosition, spanCount)) {
                        // only skip if last row is not full and if user did not set flag to show last divider
                        final int top = bounds.top + Math.round(ViewCompat.getTranslationY(child));
                        final int bottom = top + divider.getIntrinsicHeight();

                        divider.setBounds(left, top, right, bottom);
                        divider.draw(canvas);
                    }

                    fillSpanInfo(parent, child, spanInfo);

                    if (!isLastSpan(spanInfo.spanIndex, spanInfo.spanSize, spanCount)) {

                        final int top = bounds.top + Math.round(ViewCompat.getTranslationY(child));
                        final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                        left = right - divider.getIntrinsicWidth();

                        divider.setBounds(left, top, right, bottom);
                        divider.draw(canvas);
                    }
                }
                canvas.restore();
            }

        } else {

            // Reversed horizontal: every item gets a bottom divider, and every item outside the
            // last row a separator inside its left edge, matching the left offset from
            // getItemOffsets.
            if (reverseLayout) {
                canvas.save();
                int left;
                int right;
                final int childCount = parent.getChildCount();
                final int itemCount = state.getItemCount();
                final boolean isLastRowFull = itemCount % spanCount == 0;
                for (int i = 0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);

                    parent.getDecoratedBoundsWithMargins(child, bounds);
                    left = bounds.left + Math.round(ViewCompat.getTranslationX(child));
                    right = bounds.right + Math.round(ViewCompat.getTranslationX(child));

                    // bottom divider
                    {
                        final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                        final int top = bottom - divider.getIntrinsicHeight();

                        divider.setBounds(left, top, right, bottom);
                        divider.draw(canvas);
                    }

                    // draw separator for each cell
                    if (!isInLastRow(parent.getChildAdapterPosition(child), spanCount, itemCount)) {

                        final int top = bounds.top + Math.round(ViewCompat.getTranslationY(child));
                        final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                        final int separatorRight = left + divider.getIntrinsicWidth();

                        divider.setBounds(left, top, separatorRight, bottom);
                        divider.draw(canvas);
                    }
                }
                canvas.restore();
            } else {
                // Non-reversed horizontal: as in the reversed branch, but the separator sits
                // inside the right edge.
                canvas.save();
                int left;
                int right;
                final int childCount = parent.getChildCount();
                final int itemCount = state.getItemCount();
                final boolean isLastRowFull = itemCount % spanCount == 0;
                for (int i = 0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    final int childAdapterPosition = parent.getChildAdapterPosition(child);

                    parent.getDecoratedBoundsWithMargins(child, bounds);
                    left = bounds.left + Math.round(ViewCompat.getTranslationX(child));
                    right = bounds.right + Math.round(ViewCompat.getTranslationX(child));

                    // bottom divider
                    {
                        final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                        final int top = bottom - divider.getIntrinsicHeight();

                        divider.setBounds(left, top, right, bottom);
                        divider.draw(canvas);
                    }

                    // draw separator for each cell
                    if (!isInLastRow(childAdapterPosition, spanCount, itemCount)) {

                        final int top = bounds.top + Math.round(ViewCompat.getTranslationY(child));
                        final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                        // Separator is the divider's width wide and ends at the item's right edge.
                        final int separatorLeft = right - divider.getIntrinsicWidth();

                        divider.setBounds(separatorLeft, top, right, bottom);
                        divider.draw(canvas);
                    }
                }
                canvas.restore();
            }
        }
    }

    /**
     * Both fields start at -1 until fillSpanInfo writes them.
     */
    private static final class SpanInfo {
        public int spanIndex;
        public int spanSize;

        public SpanInfo() {
            this.spanIndex = -1;
            this.spanSize = -1;
        }
    }

    /**
     * The constructor fills the fields at once, so it throws UnsupportedOperationException for an
     * unsupported layout manager.
     */
    private static final class GridInfo {
        public int spanCount;
        public int orientation;
        public boolean reverseLayout;

        public GridInfo(RecyclerView parent) {
            fillGridInfo(parent, this);
        }
    }

}
