// A small stand-in for the library io.github.luizgrp.sectionedrecyclerviewadapter, which is not served.
package io.github.luizgrp.sectionedrecyclerviewadapter;

/**
 * A section without loading/failed/empty states: header and items only.
 */
public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters parameters) {
        super(parameters);
    }
}
