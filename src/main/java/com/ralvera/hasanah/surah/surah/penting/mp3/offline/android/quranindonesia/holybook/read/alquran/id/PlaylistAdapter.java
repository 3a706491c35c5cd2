/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the given layout and filled from
 * the track at its position, and it forwards taps and context-menu creation to the two listeners
 * with that position. setPlaylist swaps the data and redraws every row; a null playlist shows no
 * rows.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks as rows: a tap plays the track, a long press opens its context menu. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null, in which case getItem and getItemCount report nothing.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also refreshes each row's highlight and stored position.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    /** The row shows the track's title and description, and is activated while it is the current track. */
    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // Stored at bind time so the click and menu callbacks report this row's position. It is
        // refreshed whenever the row is rebound.
        holder.position = position;
        holder.titleView.setText(item != null ? item.title : null);
        holder.descriptionView.setText(item != null ? item.description : null);
        // Only called when getItemCount is above zero, so playlist is non-null here. The highlight
        // changes only when rows are rebound, for example after setPlaylist().
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        int position;

        TrackHolder(View itemView) {
            super(itemView);
            // rowLayoutId must contain TextViews with these framework ids, because binding writes
            // to both.
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
            descriptionView = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the position from the last bind, not a freshly computed adapter position.
            clickListener.onTrackClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, position);
        }
    }
}
