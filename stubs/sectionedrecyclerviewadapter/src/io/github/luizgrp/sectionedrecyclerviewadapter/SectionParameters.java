// A small stand-in for the library io.github.luizgrp.sectionedrecyclerviewadapter, which is not served.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import androidx.annotation.LayoutRes;

/**
 * The layouts of a section: one header row and the item rows.
 */
public final class SectionParameters {

    final int itemResourceId;
    final Integer headerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int itemResourceId;
        private Integer headerResourceId;

        private Builder() {
        }

        public Builder itemResourceId(@LayoutRes int resId) {
            this.itemResourceId = resId;
            return this;
        }

        public Builder headerResourceId(@LayoutRes int resId) {
            this.headerResourceId = resId;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
