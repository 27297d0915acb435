/*
 * Rows are drawn straight from the playlist field, so a row's text and mark come from the
 * playlist's items, current index and player state at bind time. Taps and long presses report the
 * row's position at the moment of the event, not the position it was bound at. setPlaylist swaps
 * in a new playlist and redraws every row.
 */
package eldefen.djsodaterbaru.djmusichits.djremix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item with its title and description. The current item is marked while the
 * playlist is not stopped. A tap plays the row; a long press opens its context menu, whose choice
 * reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int markColor;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        // Keeps the accent color's red, green and blue and sets its alpha to 0x33 (about 20%
        // opacity), so an accent of 0xFF2196F3 becomes the tint 0x332196F3.
        this.markColor = (ActivityNames.getAccentColor(context) & 0x00FFFFFF) | 0x33000000;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole set is redrawn because the row count and the marked row can both differ in the
        // new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder is never asked to read a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem gives null for an index outside the items, and the row is then left blank
        // instead of failing.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // A paused track stays marked; once playback stops, the last current row goes back to
        // plain.
        boolean marked = playlist.isCurrentIndex(position)
                && playlist.playerState != AudioService.PlayerState.Stopped;
        // Both the typeface and the background are set in either case because holders are reused,
        // and a recycled row would otherwise keep the mark of the row it showed before.
        holder.title.setTypeface(null, marked ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(marked ? markColor : Color.TRANSPARENT);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.Selectable {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.playlist_item_title);
            description = view.findViewById(R.id.playlist_item_description);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                        // being removed, and the listener receives that value as it is.
                        clickListener.onTrackClick(getAdapterPosition());
                    }
                }
            });
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                                                ContextMenu.ContextMenuInfo menuInfo) {
                    if (contextMenuListener != null) {
                        contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }
}
