// A small stand-in for the library io.github.luizgrp.sectionedrecyclerviewadapter, which is not served.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A RecyclerView adapter made of tagged sections, in insertion order. Each section shows one
 * header row followed by its items. View types are {@code sectionIndex * 2 + VIEW_TYPE_HEADER}
 * or {@code + VIEW_TYPE_ITEM}, so each section inflates its own layouts.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_QTY = 2;

    // Sections may be added from a background thread (FileListFragment), so access is synchronized.
    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();

    public SectionedRecyclerViewAdapter() {
    }

    /**
     * Adds a section under a tag; a section already stored under that tag is replaced in place.
     */
    public synchronized String addSection(String tag, Section section) {
        sections.put(tag, section);
        return tag;
    }

    /** Removes the given section instance, wherever it is stored. */
    public synchronized void removeSection(Section section) {
        String found = null;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            if (entry.getValue() == section) {
                found = entry.getKey();
                break;
            }
        }
        if (found != null) {
            sections.remove(found);
        }
    }

    /** A copy of the sections by tag, in insertion order. */
    public synchronized Map<String, Section> getCopyOfSectionsMap() {
        return new LinkedHashMap<>(sections);
    }

    private synchronized List<Section> sectionList() {
        return new ArrayList<>(sections.values());
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sectionList()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        List<Section> list = sectionList();
        int start = 0;
        for (int i = 0; i < list.size(); i++) {
            Section section = list.get(i);
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                boolean header = section.hasHeader() && position == start;
                return i * VIEW_TYPE_QTY + (header ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * {@link #VIEW_TYPE_HEADER} for a header row, another value for an item row.
     */
    public int getSectionItemViewType(int position) {
        return getItemViewType(position) % VIEW_TYPE_QTY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        List<Section> list = sectionList();
        Section section = list.get(viewType / VIEW_TYPE_QTY);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType % VIEW_TYPE_QTY == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sectionList()) {
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int inSection = position - start;
                if (section.hasHeader()) {
                    if (inSection == 0) {
                        section.onBindHeaderViewHolder(holder);
                        return;
                    }
                    inSection--;
                }
                section.onBindItemViewHolder(holder, inSection);
                return;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }
}
