package com.fennono.client.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link WeightColorBar} in drawable mode whose segments are values out of a full value. Each
 * weight is added with its drawable; its segment is its value's share of the full value.
 */
public class WeightBar extends WeightColorBar {

    private final List<Integer> mDrawables = new ArrayList<Integer>();
    private final List<Long> mValues = new ArrayList<Long>();
    private long mFullValue;

    public WeightBar(Context context) {
        super(context);
        setMode(MODE_DRAWABLE);
    }

    public WeightBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMode(MODE_DRAWABLE);
    }

    /**
     * Adds a weight drawn with this drawable, starting at value 0. Its index follows the order of
     * the calls.
     */
    public void addWeight(int drawableResId) {
        mDrawables.add(drawableResId);
        mValues.add(0L);
        update();
    }

    public void setFullValue(long fullValue) {
        mFullValue = fullValue;
        update();
    }

    public void setWeightValue(int index, long value) {
        mValues.set(index, value);
        update();
    }

    private void update() {
        int n = mDrawables.size();
        int[] drawables = new int[n];
        float[] weights = new float[n];
        for (int i = 0; i < n; i++) {
            drawables[i] = mDrawables.get(i);
            weights[i] = mFullValue > 0 ? (float) mValues.get(i) / mFullValue : 0;
        }
        setColors(drawables);
        setWeights(weights);
        invalidate();
    }
}
