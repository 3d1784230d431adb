/*
 * ImageView that paints two concentric filled circles under its image, so that a ring of width
 * pressedRingWidth appears around an inner disc. init creates both paints, reads the optional XML
 * attributes and applies the colors through setColor. onSizeChanged works out the center and
 * radius from the view's bounds. onDraw paints the outer circle, then the inner one over it, then
 * the image.
 */
package com.valtavo.app.Utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.valtavo.app.R;

/**
 * Simple circled button with colored stroke.
 */
@SuppressWarnings("unused")
public class CircleButton extends ImageView {

    /**
     * Set by setColor; init uses a local variable of the same name.
     */
    private int defaultColor = Color.BLACK;
    private static final int DEFAULT_PRESSED_RING_WIDTH_DIP = 4;

    // area controlled by this view
    private int centerX;
    private int centerY;
    private int outerRadius;

    // paints to draw the circle and the selection feedback
    private Paint circlePaint;
    private Paint focusPaint;

    // width and radius of the pressed ring
    private int pressedRingWidth;
    private int pressedRingRadius;

    public CircleButton(Context context) {
        super(context);
        init(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // For a 100x60 px view, outerRadius is 30. With a 4 px ring the inner disc gets radius 26,
        // plus half the stroke width because it uses FILL_AND_STROKE.
        canvas.drawCircle(centerX, centerY, outerRadius, focusPaint);
        canvas.drawCircle(centerX, centerY, outerRadius - pressedRingWidth, circlePaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2;
        centerY = h / 2;
        outerRadius = Math.min(w, h) / 2;

        // With outerRadius 30 and a 4 px ring this is 30 - 4 - 2 = 24.
        pressedRingRadius = outerRadius - pressedRingWidth - pressedRingWidth / 2;
    }

    public void setColor(int defaultColor) {
        this.defaultColor = defaultColor;

        circlePaint.setColor(defaultColor);
        // The outer ring always takes its color from the resource, whatever color is passed in.
        focusPaint.setColor(getResources().getColor(R.color.callstroke_color));

        invalidate();
    }

    private void init(Context context, AttributeSet attrs) {
        setFocusable(true);
        setClickable(true);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // FILL_AND_STROKE draws the stroke half outside the radius, so the inner disc is a little
        // larger than outerRadius - pressedRingWidth.
        circlePaint.setStrokeWidth(getResources().getDimension(R.dimen.stroke_width));

        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setStyle(Paint.Style.FILL);

        // Converts 4 dp to pixels, for example 8 px on a density-2 screen.
        pressedRingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_PRESSED_RING_WIDTH_DIP, getResources().getDisplayMetrics());

        // Red is used when the view is created without attributes or the attribute is absent.
        int defaultColor = Color.RED;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
            defaultColor = a.getColor(R.styleable.CircleButton_defaultColor, Color.RED);
            pressedRingWidth = (int) a.getDimension(R.styleable.CircleButton_pressedRingWidth, pressedRingWidth);
            a.recycle();
        }

        // setColor uses both paints, so it has to run after they are created.
        setColor(defaultColor);
    }

}
