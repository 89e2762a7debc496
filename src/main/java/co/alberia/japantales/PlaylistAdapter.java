/*
 * Feeds a RecyclerView one row per item of a Playlist, reading each row's title and whether it
 * sits at the playlist's current index when the row is bound. Taps and context-menu requests go to
 * the two listeners given at construction. Each is keyed by the row's adapter position at the
 * moment of the event. Replacing the playlist through updatePlaylist rebinds every row, and a null
 * playlist shows no rows.
 */
package co.alberia.japantales;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item with its title; the current item is marked. A tap plays the row and a
 * long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Gets the adapter position read when the tap happens, which RecyclerView reports as
     * NO_POSITION (-1) while the row's data awaits an update.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void populateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View marker;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_name);
            marker = itemView.findViewById(R.id.current_marker);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * May be null: getItemCount then reports zero, so onBindViewHolder, which reads it without a
     * check, is not called.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void updatePlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read the position only when an event fires,
        // so they stay correct after the holder is rebound to another item.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.populateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        // INVISIBLE keeps the marker's space, so titles line up whether or not the row is current.
        holder.marker.setVisibility(position == playlist.currentIndex() ? View.VISIBLE : View.INVISIBLE);
    }
}
