/*
 * Shows a Playlist's tracks as RecyclerView rows by position; the row count comes from the
 * playlist's size, and setPlaylist swaps the playlist and rebinds every row. Binding bolds the
 * current track and marks its row activated while the playlist's state is Playing. Each row holder
 * forwards taps and context-menu requests with its adapter position to the two listeners.
 */
package com.mivorio.dev770802.app863016;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, the current track in bold. A tap goes to the
 * row listener; a long press opens the row's context menu, which the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistRowListener {
        void onRowClick(int rowPosition);
    }

    public interface PlaylistRowMenuListener {
        void onCreateRowMenu(ContextMenu menu, int rowPosition);
    }

    private final Context context;
    private final PlaylistRowListener rowListener;
    private final PlaylistRowMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which shows zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistRowListener rowListener, PlaylistRowMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.rowListener = rowListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in size and content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, so the playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Changes to the current track or to the playback state show only after the rows are
        // rebound, for example by setPlaylist.
        holder.itemView.setActivated(current && playlist.playbackState == AudioService.PlaybackState.Playing);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View row) {
            super(row);
            // The row layout must contain a view with the id row_title.
            title = row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while rows are being laid out
            // again, and the listener then gets that value unchanged.
            rowListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener adds the menu items, so a row's menu holds only what the listener puts
            // in it.
            menuListener.onCreateRowMenu(menu, getAdapterPosition());
        }
    }
}
