// A small stand-in for the library io.github.luizgrp.sectionedrecyclerviewadapter, which is not served.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One section of a {@link SectionedRecyclerViewAdapter}: a header row (if it has a header layout)
 * followed by {@link #getContentItemsTotal()} item rows.
 */
public abstract class Section {

    private final SectionParameters parameters;

    protected Section(SectionParameters parameters) {
        this.parameters = parameters;
    }

    final int getItemResourceId() {
        return parameters.itemResourceId;
    }

    final Integer getHeaderResourceId() {
        return parameters.headerResourceId;
    }

    final boolean hasHeader() {
        return parameters.headerResourceId != null;
    }

    /** Rows of this section, the header included. */
    final int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader() ? 1 : 0);
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }
}
