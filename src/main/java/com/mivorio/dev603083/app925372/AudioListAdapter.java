/*
 * Binds a Playlist to recycled rows and builds each row's context menu. The active row's state
 * text comes from the playlist's playback state; every other row shows the shared cache file's
 * entry for its url. Click and menu listeners are attached once per holder and read the holder's
 * adapter position when the event fires, so a recycled row reports the position it shows now. Menu
 * items carry the action in their group id and the row position in their item id.
 */
package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description, and the play or cache state. A tap plays
 * the row; a long press opens its context menu, which the screen fills and to which the adapter
 * adds the cache and playback actions (groups 11 to 19) that the row's state allows.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null: the list then has no rows and getItem returns null, so onBindViewHolder, which
     * reads it unchecked, is not reached.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time; it is RecyclerView.NO_POSITION (-1) when the row has left
                // the adapter before the next layout, and is passed on as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = holder.getAdapterPosition();
                menuListener.onCreateItemContextMenu(menu, position);
                addRowActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        CacheItem cacheItem = AudioCacheMap.sharedItem(item.url);
        Resources resources = context.getResources();
        boolean current = isActiveRow(position);
        // Both arrays are indexed by enum ordinal, so each needs one string per constant in
        // declaration order; a paused active row reads row_playback_states[3], since PlaybackState
        // lists Stopped, Preparing, Playing, Paused.
        String state = current
                ? resources.getStringArray(R.array.row_playback_states)[playlist.playbackState.ordinal()]
                : resources.getStringArray(R.array.row_cache_states)[cacheItem.state.ordinal()];
        // An empty state becomes the offline label alone; any other is followed by " · " and the
        // label.
        if (cacheItem.available) {
            state = state.isEmpty() ? context.getString(R.string.row_available_offline)
                    : state + " · " + context.getString(R.string.row_available_offline);
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.state.setText(state);
        // An empty state hides the view, so the row takes no space for it.
        holder.state.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(current);
    }

    /** The row is the list's current track and the player holds it. */
    private boolean isActiveRow(int position) {
        // Being the current index is not enough: once playback stops, the current row shows its
        // cache state again and loses the pause, stop and restart actions.
        return playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped;
    }

    /** Adds the download and playback actions that the row's cache and play state allow. */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        CacheItem cacheItem = AudioCacheMap.sharedItem(item.url);
        boolean current = isActiveRow(position);
        // Only REMOTE tracks get cache actions: a queued or downloading one offers cancel (13),
        // one not yet available offline offers download and play (11) and download (12), and an
        // available one gets neither.
        if (item.isCacheable()) {
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!cacheItem.available) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Every row except an active preparing or playing one gets play; a web track not available
        // offline streams (15), anything else plays (14). An active playing row gets pause (16),
        // stop (17) and restart (18) instead.
        if (!current || playlist.playbackState == AudioService.PlaybackState.Paused) {
            if (item.hasUrl() && !cacheItem.available) {
                menu.add(15, position, 0, R.string.audio_context_menu_stream);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
        }
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        // Offered for any track whose entry is available, whatever its type.
        if (cacheItem.available) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
