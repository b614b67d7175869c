/*
 * Draws a horizontal bar cut into side-by-side segments, one per weight, each as wide as that
 * weight times the view width. In color mode each segment is filled with the color at the same
 * index; in drawable mode that entry is used as a drawable resource id. Each setter stores its
 * array by reference and calls invalidate to redraw. Until weights and colors are both set, with
 * at least as many colors as weights, the whole view is painted white.
 */
package com.fennono.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class WeightColorBar extends View {

    private int[] mColors;
    private float[] mWeights;
    private Paint mPaint = new Paint();
    /**
     * Holds MODE_COLOR or MODE_DRAWABLE; any other value draws as color mode.
     */
    private int mMode = MODE_COLOR;

    public static final int MODE_COLOR = 0;
    public static final int MODE_DRAWABLE = 1;

    public WeightColorBar(Context context) {
        super(context);
    }

    public WeightColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeightColorBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
                // The cast truncates: width 200 and weights {0.25, 0.5} give segments 0–50 and
                // 50–150, and the loop leaves 150–200 undrawn.
                int r = l + (int) (weights[i] * width);
                if (mMode == MODE_DRAWABLE) {
                    // The resource is looked up again on every draw for every segment.
                    Drawable drawable = getResources().getDrawable(colors[i]);
                    drawable.setBounds(l, 0, r, height);
                    drawable.draw(canvas);
                } else {
                    paint.setColor(colors[i]);

                    canvas.drawRect(l, 0, r, height, paint);
                }
                // Each segment starts where the previous one ended, so the truncation never leaves
                // gaps between segments.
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
