/*
 * Binds a Playlist to a RecyclerView. Rows come from the layout id given by the screen, fill two
 * text views from the item at their position and are marked activated when that position is the
 * playlist's current index; taps and context menus go to the screen's listeners with the row's
 * adapter position.
 */
package com.telretra.amharicaudiobible;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of the audio screens: one row per playlist item, from the screen's row layout,
 * with the current track's row marked. A tap selects the track; a long press opens the row's
 * context menu, which the screen fills.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    interface TrackSelectionListener {
        void onTrackSelected(int index);
    }

    interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    AudioListAdapter(Context context, TrackSelectionListener selectionListener,
                     TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, as nothing says which items changed.
        notifyDataSetChanged();
    }

    /** The AudioItem at that position, or null. */
    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // A missing item clears both texts instead of keeping the recycled row's old ones.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // A changed current index shows only once the rows are bound again, for example through
        // setPlaylist.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // The row layout must contain row_title and row_description; otherwise these stay null
            // and binding throws.
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position can be RecyclerView.NO_POSITION (-1) while the row is being removed,
            // and is passed on as is.
            selectionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen gets the menu to fill and the position, which may likewise be
            // NO_POSITION.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
