package ru.norvolin.medi.prod.service.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A counter: its text centred on a red circle. Unlike CircleTextView it makes itself square while
 * measuring instead of resizing while drawing, so drawing never asks for a new layout.
 */
public class CircleTextView2 extends AppCompatTextView {

    private final Paint solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        solidPaint.setColor(Color.parseColor("#FF0000"));
        setGravity(Gravity.CENTER);
    }

    /**
     * The larger measured side becomes both sides; for example 40x30 gives 40x40.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int diameter = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(diameter, diameter);
    }

    /**
     * Paints the circle first and calls super.draw last, so the text is drawn on top.
     */
    @Override
    public void draw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, solidPaint);
        super.draw(canvas);
    }
}
