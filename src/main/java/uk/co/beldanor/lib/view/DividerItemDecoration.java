/*
 * Reserves room for dividers in getItemOffsets and paints them in onDraw. Both decide per row from
 * its adapter position, so for rows with a known position the gap and the drawn line match, each
 * divider sitting in the gap above its row.
 */
package uk.co.beldanor.lib.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable as a horizontal line between the rows of a vertical list, and
 * optionally above the first row and below the last one.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final boolean mShowFirstDivider;
    private final boolean mShowLastDivider;

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        mDivider = divider;
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position returns here, leaving outRect as it was handed in.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int height = mDivider.getIntrinsicHeight();
        // With a 2 px divider and the first divider off, row 0 gets top 0 and row 1 gets top 2, so
        // only gaps between rows open up.
        outRect.top = position == 0 && !mShowFirstDivider ? 0 : height;
        // With 5 items only position 4 can get a bottom gap, and only when the last divider is
        // shown.
        outRect.bottom = position == state.getItemCount() - 1 && mShowLastDivider ? height : 0;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The line spans the list's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = mDivider.getIntrinsicHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != 0 || mShowFirstDivider) {
                // The band ends at the child's top, filling the gap its top offset opened.
                int bottom = child.getTop();
                mDivider.setBounds(left, bottom - height, right, bottom);
                mDivider.draw(canvas);
            }
            // The extra line goes below the last row, in the bottom gap reserved for it.
            if (position == state.getItemCount() - 1 && mShowLastDivider) {
                int top = child.getBottom();
                mDivider.setBounds(left, top, right, top + height);
                mDivider.draw(canvas);
            }
        }
    }
}
