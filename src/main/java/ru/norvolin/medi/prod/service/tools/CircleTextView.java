/*
 * A text view that paints a circle behind its text, sized to the larger of its width and height.
 * Each draw makes the view square, draws an outer circle in the stroke color and an inner circle
 * in the solid color, then draws the text on top.
 */
package ru.norvolin.medi.prod.service.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CircleTextView extends AppCompatTextView {

    int mStrokeColor = Color.parseColor("#FF0000");
    int mSolidColor = Color.parseColor("#FF0000");
    private float mStrokeWidth;

    public CircleTextView(Context context) {
        super(context);
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        //draw solid background
        Paint solidPaint = new Paint();
        solidPaint.setColor(mSolidColor);
        solidPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        //draw stroke
        Paint strokePaint = new Paint();
        strokePaint.setColor(mStrokeColor);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        //make square
        int height = this.getHeight();
        int width = this.getWidth();
        // For a 40 by 30 view the diameter is 40 and the radius 20, so both circles are centred at
        // (20, 20).
        int diameter = height > width ? height : width;
        int radius = diameter / 2;
        // The size is set only when it changes, so a draw asks for a new layout once, not on every
        // frame.
        if (getMinHeight() != diameter || getMinWidth() != diameter) {
            this.setHeight(diameter);
            this.setWidth(diameter);
        }

        //draw
        canvas.drawCircle(radius, radius, radius, strokePaint);
        // The inner circle is smaller by the stroke width, so the outer circle shows only as a
        // ring of that width. With a width of 0 the inner circle covers it completely.
        canvas.drawCircle(radius, radius, radius - mStrokeWidth, solidPaint);
        super.draw(canvas);
    }

    /**
     * Turns dp into pixels: 2 dp at a density of 3.0 gives 6 px, used on the next draw.
     */
    public void setStrokeWidth(int dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        mStrokeWidth = dp * scale;
    }
}
