/*
 * Draws a divider drawable under each visible RecyclerView row and reserves the same number of
 * pixels below every row so the divider sits in that gap instead of covering the next row. The
 * height given to the constructor is used both as the drawn thickness in drawVertical and as the
 * bottom offset in getItemOffsets, which keeps the two in step.
 */
package ru.norvolin.medi.prod.view.Adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.norvolin.medi.prod.R;

public class DividerItemDecorationDoctor extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable mDivider;
    private int offset = 0;

    public DividerItemDecorationDoctor(Context context, float heightPx) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);

        // With COMPLEX_UNIT_PX the value comes back unchanged, so this only truncates to int: 2.7
        // px becomes 2.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                heightPx, context.getResources().getDisplayMetrics());

        mDivider = context.getResources().getDrawable(R.drawable.st_rv_divider);
        offset = height;
        a.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        drawVertical(c, parent);
    }

    public void drawVertical(Canvas c, RecyclerView parent) {

        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each divider begins just below the child's bottom margin and spans the parent's
            // width minus its left and right padding.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + offset;
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);

        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // Every row, the last included, gets offset pixels of bottom space, which is the strip
        // drawVertical paints into.
        outRect.set(0, 0, 0, offset);
    }
}
