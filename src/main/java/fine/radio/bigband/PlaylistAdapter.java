/*
 * Rows are read straight from the playlist field, which may be null and then shows no rows.
 * setPlaylist swaps the list and rebinds every row. Assigning the public field directly changes
 * nothing on screen until some notify call is made. Row clicks and context menus pass the holder's
 * adapter position to the two listeners given at construction.
 */
package fine.radio.bigband;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track. The current track is marked
 * (activated, bold title) while the playlist's state is not Stopped.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener trackSelectListener;
    private final ContextMenuListener contextMenuListener;
    public Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener trackSelectListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectListener = trackSelectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // position is below getItemCount, so a non-null playlist has a track here.
        AudioItem item = playlist.getTrack(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        // While the state is Stopped, no row is highlighted, even if a current index is set. A
        // state change therefore needs a rebind to show.
        boolean current = playlist.isCurrent(position) && (playlist.state != AudioService.State.Stopped);
        holder.itemView.setActivated(current);
        // Both typefaces are set explicitly because a recycled holder may still be bold from an
        // earlier row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // While a layout update is pending, this can be RecyclerView.NO_POSITION (-1), and
            // that value is passed on unchanged.
            trackSelectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The context menu gets the same adapter position, so the listener decides which items
            // apply to that track.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
