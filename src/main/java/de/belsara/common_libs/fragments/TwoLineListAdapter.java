/*
 * A generic RecyclerView adapter that renders each item into a title, subtitle and badge row
 * through a caller-supplied Binder and forwards taps to an optional listener. attach wires it into
 * a list view and remembers the empty view. setItems replaces the whole item list and shows that
 * empty view when no items remain. The call order matters: before attach no empty view is known,
 * so setItems leaves the empty view's visibility unchanged.
 */
package de.belsara.common_libs.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import de.belsara.common_libs.libs.R;

/**
 * A RecyclerView adapter with rows of layout list_item_two_line (title, subtitle, optional badge),
 * shared by the list screens. {@link #attach(View)} wires it to a fragment_main_list layout and
 * shows its empty text while there are no items.
 */
public class TwoLineListAdapter<T> extends RecyclerView.Adapter<TwoLineListAdapter.Holder> {

    /**
     * Fills one row; it always receives the badge hidden and the subtitle visible, so it only has
     * to change what differs.
     */
    public interface Binder<T> {
        void bind(T item, TextView title, TextView subtitle, TextView badge);
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    /**
     * Holds the three text views of a list_item_two_line row, looked up once per created row
     * rather than on every bind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final TextView badge;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            subtitle = view.findViewById(R.id.item_subtitle);
            badge = view.findViewById(R.id.item_badge);
        }
    }

    private final Binder<T> binder;
    private final OnItemClickListener<T> listener;
    /**
     * The adapter's own copy, so later changes to a list passed to setItems are not seen.
     */
    private final List<T> items = new ArrayList<>();
    private View emptyView;

    public TwoLineListAdapter(Binder<T> binder, OnItemClickListener<T> listener) {
        this.binder = binder;
        this.listener = listener;
    }

    /** Sets this adapter on the list of a fragment_main_list view. */
    public void attach(View listRoot) {
        RecyclerView list = listRoot.findViewById(R.id.main_list);
        list.setLayoutManager(new LinearLayoutManager(listRoot.getContext()));
        list.addItemDecoration(new DividerItemDecoration(listRoot.getContext(), DividerItemDecoration.VERTICAL));
        list.setAdapter(this);
        emptyView = listRoot.findViewById(R.id.main_empty);
    }

    public void setItems(List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // Full refresh, because the whole list is replaced and there are no item-level change
        // events to send.
        notifyDataSetChanged();
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows a message instead of the list (e.g. an error). */
    public void setEmptyText(CharSequence text) {
        // Only takes effect when main_empty is a TextView; otherwise the text is ignored.
        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(text);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_two_line, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        T item = items.get(position);
        // Reset before binding because rows are recycled; a badge shown for one item would
        // otherwise stay visible on the next.
        holder.badge.setVisibility(View.GONE);
        holder.subtitle.setVisibility(View.VISIBLE);
        binder.bind(item, holder.title, holder.subtitle, holder.badge);
        // Without a listener, rows get no click handler and are made not clickable.
        holder.itemView.setOnClickListener(listener == null ? null : v -> listener.onItemClick(item));
        holder.itemView.setClickable(listener != null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
