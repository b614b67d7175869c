package com.fennono.client.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.elvishew.pagedview.Adaptable;

/**
 * A platform grid view that the download lists use through {@link Adaptable}.
 */
public class GridView extends android.widget.GridView implements Adaptable {

    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
