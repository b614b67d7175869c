// Stand-in for the pagedview library's Adaptable (com.elvishew.pagedview), which no registry serves.
package com.elvishew.pagedview;

import android.widget.ListAdapter;

/**
 * A view that shows the items of an adapter.
 */
public interface Adaptable {

    void setAdapter(ListAdapter adapter);
}
