/*
 * Draws the same weighted segment bar as a plain view, but as a LinearLayout, so child views are
 * drawn on top of the bar. Widths are each weight times the view width. In drawable mode the
 * colors array holds drawable resource ids. The setters store arrays by reference and invalidate.
 * With weights or colors missing, or with fewer colors than weights, the whole view is filled
 * white.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class WeightImageBar extends LinearLayout {
    private int[] mColors;
    private float[] mWeights;
    private Paint mPaint = new Paint();
    private int mMode = MODE_COLOR;

    public static final int MODE_COLOR = 0;
    public static final int MODE_DRAWABLE = 1;

    public WeightImageBar(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; without this line the bar would not be painted.
        setWillNotDraw(false);
    }

    public WeightImageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mWeights == null || mColors == null || mColors.length < mWeights.length) {
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(0, 0,
                    getMeasuredWidth(), getMeasuredHeight(),
                    mPaint);
        } else {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            float[] weights = mWeights;
            int[] colors = mColors;
            Paint paint = mPaint;

            int l = 0;
            int N = weights.length;
            for (int i = 0; i < N; i++) {
                // Example: width 300 with weights {0.5, 0.5} gives segments 0–150 and 150–300.
                // Weights summing below 1 leave the right side unpainted.
                int r = l + (int) (weights[i] * width);
                if (mMode == MODE_DRAWABLE) {
                    // Drawable mode reads each colors entry as a resource id and resolves it on
                    // every draw.
                    Drawable drawable = getResources().getDrawable(colors[i]);
                    drawable.setBounds(l, 0, r, height);
                    drawable.draw(canvas);
                } else {
                    paint.setColor(colors[i]);
                    canvas.drawRect(l, 0, r, height, paint);
                }
                // Starting each segment at the previous right edge keeps the segments touching
                // despite the truncating cast.
                l = r;
            }
        }
    }

    public void setWeights(float[] weights) {
        mWeights = weights;
        invalidate();
    }

    public void setColors(int[] colors) {
        mColors = colors;
        invalidate();
    }

    public void setMode(int mode) {
        mMode = mode;
        invalidate();
    }
}
