/*
 * Lays out a WeightImageBar with two equal weights at 100 by 10 pixels, draws it into a bitmap and
 * checks that the left half is red and the right half is blue.
 */
package com.fennono.client.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing real, so getPixel returns the colours that were actually
 * painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeightImageBarTest {

    @Test
    public void aBarInALayoutDrawsItsSegments() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        WeightImageBar bar = new WeightImageBar(context);
        // Weights of 0.5 and 0.5 split the 100 pixel width into two 50 pixel segments, coloured in
        // the order given below.
        bar.setWeights(new float[]{0.5f, 0.5f});
        bar.setColors(new int[]{Color.RED, Color.BLUE});
        parent.addView(bar, new FrameLayout.LayoutParams(100, 10));
        // The views are attached to no window, so measure and layout are called by hand to give
        // the bar its 100 by 10 size before drawing.
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 10);

        Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(bitmap));
        // x=10 falls in the first segment (0 to 50) and x=90 in the second (50 to 100); y=5 is the
        // middle row.
        assertEquals(Color.RED, bitmap.getPixel(10, 5));
        assertEquals(Color.BLUE, bitmap.getPixel(90, 5));
    }
}
