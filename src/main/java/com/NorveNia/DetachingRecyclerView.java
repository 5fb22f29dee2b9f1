/*
 * Subclasses RecyclerView so that, on leaving the window, it removes its adapter and recycles the
 * views it was showing.
 */
package com.NorveNia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The base detach runs first; passing true to swapAdapter also recycles the views currently
     * attached.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter so its views are released once detached
        swapAdapter(null, true);
    }
}
