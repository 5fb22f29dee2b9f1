/*
 * Binds RecyclerView rows to a Playlist held by reference, so the rows always read the list's
 * current index and its playback state as they are at bind time. setPlaylist swaps the list and
 * redraws every row. With no playlist the item count is 0, so no row is bound and onBindViewHolder
 * can use the playlist without a null check. Each row holder reports taps and context-menu
 * requests through the two listener interfaces, passing its adapter position.
 */
package com.NorveNia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given, the current track marked with the
 * playback state. A tap reports the row; a long press builds its context menu, to which the
 * adapter adds the play and cache actions.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final: setPlaylist replaces it. While it is null the list stays empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is needed because the new list may differ in size, tracks and current
        // index from the old one.
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        // Also null for a position outside the list, such as the -1 that getAdapterPosition gives
        // for a row without a position.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Whether this is the current row decides three things below: a bold title, the state
        // label and the activated flag.
        boolean current = playlist.isCurrentIndex(position);
        // A null or empty title falls back to the track_has_no_title string, so no row is left
        // blank.
        holder.title.setText(item.title != null && !item.title.isEmpty() ? item.title
                : context.getString(R.string.track_has_no_title));
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Hides an empty or null description so the row has no blank line.
        holder.description.setVisibility(item.description == null || item.description.isEmpty()
                ? View.GONE : View.VISIBLE);
        // Only the current row shows the state's enum name, and only while the state is not
        // Stopped; every other row has its label cleared, since holders are reused.
        holder.state.setText(current && playlist.state != AudioService.PlaybackState.Stopped
                ? playlist.state.name() : "");
        // Sets the activated state, so the row layout can style the current track.
        holder.itemView.setActivated(current);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            state = itemView.findViewById(R.id.state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position may be -1 when the row has no position, and the listener gets it
            // unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's listener adds its own items first, even when the position has no track.
            menuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            // The group is the action and the item id the track, as the screens read them.
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
            // Caching actions appear only for cacheable tracks that are not live streams.
            if (item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_cache_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_cache);
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_cache);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cache);
            }
        }
    }
}
