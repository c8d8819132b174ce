/*
 * Binds a Playlist to RecyclerView rows and registers itself as the status listener of the current
 * ServiceHandle, so each cache status change redraws only the row whose uri matches. Rows read
 * their status label and saved position from the handle at bind time. They hand taps and long
 * presses back to the screen's listeners by adapter position. Swapping the playlist or the handle
 * redraws every row.
 */
package com.telretra.amharicaudiobible;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The podcast list's adapter. The list screens implement its two marker interfaces.
 *
 * Each row shows the episode's title and publication date and, while the cache service is there,
 * the episode's download status and saved playback position. A tap selects the episode; a long
 * press opens the row's context menu, which the screen fills.
 */
class ListenerHost extends RecyclerView.Adapter<ListenerHost.RowHolder> implements StatusListener {

    /**
     * These are empty marker interfaces; this class reads nothing from them.
     */
    interface OnItemActionListener {
    }

    interface ErrorListener {
    }

    private final Context context;
    private final AudioListAdapter.TrackSelectionListener selectionListener;
    private final AudioListAdapter.TrackContextMenuListener contextMenuListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private ServiceHandle cache;

    ListenerHost(Context context, AudioListAdapter.TrackSelectionListener selectionListener,
                 AudioListAdapter.TrackContextMenuListener contextMenuListener, Playlist playlist, ServiceHandle cache) {
        this.context = context;
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        setCacheService(cache);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The rows follow the cache's status changes while it is set; null (cache service unbound)
     * leaves the rows without status and position.
     */
    void setCacheService(ServiceHandle cache) {
        // Detaching the previous handle stops it calling back into this adapter after it is
        // replaced; setting the same handle again keeps its listener.
        if (this.cache != null && this.cache != cache) {
            this.cache.setStatusListener(null);
        }
        this.cache = cache;
        if (cache != null) {
            cache.setStatusListener(this);
        }
        // Every row is redrawn, since each row's status and position text depends on whether a
        // handle is set.
        notifyDataSetChanged();
    }

    /** The AudioItem at that position, or null. */
    Object getItem(int position) {
        // Null when no playlist is set; otherwise whatever Playlist.getItem returns for that
        // position.
        return playlist != null ? playlist.getItem(position) : null;
    }

    /** May come from a worker thread (the screen's cache check), so the row is redrawn on the main thread. */
    @Override
    public void onStatusChanged(final String key, CacheItem.CacheState status) {
        // Posting to the main looper keeps adapter notifications on the UI thread; the playlist is
        // read when the post runs, so a playlist swapped in meanwhile is the one searched.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int index = playlist != null ? playlist.indexOfUri(key) : -1;
                // A uri that is not in the current playlist gives -1 and changes nothing.
                if (index != -1) {
                    notifyItemChanged(index);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.podcast_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Rows are cast to AudioItem; a null item leaves the row's texts cleared.
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.date.setText(item != null ? formatDate(item.pubDate) : null);
        String status = "";
        String progress = "";
        if (item != null && cache != null) {
            status = cache.getStatus(item.uri).getLabel(context);
            int savedPosition = cache.getProgress(item.uri);
            // Only a positive value is shown, so 0 or a negative value leaves the progress text
            // empty.
            if (savedPosition > 0) {
                progress = context.getString(R.string.row_saved_position, TimeFormat.formatTime(savedPosition));
            }
        }
        holder.status.setText(status);
        holder.progress.setText(progress);
        // The activated state marks the playlist's current track and is set on every bind, so
        // recycled rows don't keep it.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    /** The date in the device's short form, or the feed's own text when it can't be read. */
    private String formatDate(String pubDate) {
        // Missing date text gives an empty string without a parse attempt.
        if (pubDate == null || pubDate.length() == 0) {
            return "";
        }
        Date date = DateParser.parse(pubDate);
        // FORMAT_ABBREV_ALL shortens month and weekday names; no time of day is shown.
        return date != null ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : pubDate;
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView date;
        final TextView status;
        final TextView progress;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            date = row.findViewById(R.id.row_date);
            status = row.findViewById(R.id.row_status);
            progress = row.findViewById(R.id.row_progress);
            // The row itself takes clicks and long presses, so the whole row is the touch target.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current place in the list, which may have moved
            // since the row was bound.
            selectionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen adds the menu items; this adapter only supplies the position.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
