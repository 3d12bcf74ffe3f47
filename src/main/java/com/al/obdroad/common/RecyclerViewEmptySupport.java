/*
 * Swaps between the list and an empty-state view according to the adapter's item count. An
 * observer registered on the current adapter toggles the two views' visibility, and setAdapter
 * moves that observer from the old adapter to the new one and refreshes at once.
 */
package com.al.obdroad.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Recycler view with support for empty views.
 */
public class RecyclerViewEmptySupport extends RecyclerView {

    private View emptyView;

    public RecyclerViewEmptySupport(Context context) {
        super(context);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only onChanged is overridden, so visibility updates on whole-data-set change notifications,
     * not on item-range ones. Nothing happens while the adapter or the empty view is null.
     */
    private AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            Adapter<?> adapter = getAdapter();
            if (adapter != null && emptyView != null) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    RecyclerViewEmptySupport.this.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    RecyclerViewEmptySupport.this.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The observer is removed from the old adapter first, so that adapter can no longer toggle
        // this view after being replaced.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(adapterDataObserver);
        }
        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }
        // Refreshes straight away so visibility matches the new adapter without waiting for a
        // change notice. With a null adapter this does nothing.
        adapterDataObserver.onChanged();
    }

    /**
     * Set a view that should be shown when there is no content.
     * @param emptyView the view to be set
     */
    public void setEmptyView(View emptyView) {
        // This does not refresh on its own: set the empty view before setAdapter, or it stays
        // unchanged until the next onChanged.
        this.emptyView = emptyView;
    }
}
