/*
 * Binds a playlist's tracks to recycled rows of a RecyclerView. The adapter keeps one playlist
 * reference and reads it again on every bind, so setPlaylist only has to swap it and ask for a
 * redraw. Tap and context-menu listeners are attached once per holder when it is created. They
 * look up the holder's adapter position only when they fire, so they follow a holder as it is
 * reused for other rows.
 */
package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description. The current track's
 * row is highlighted, and it carries the playing mark while its playlist plays. A tap and a long
 * press are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final View playingIndicator;

        ViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            subtitle = (TextView) view.findViewById(R.id.row_subtitle);
            playingIndicator = view.findViewById(R.id.playing_indicator);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final OnItemClickListener clickListener,
            final OnContextMenuCreateListener contextMenuListener, final Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Old and new playlists are not compared, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(final int position) {
        // With no playlist set, every position gives null, and getItemCount reports 0, so no row
        // is bound.
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final ViewHolder holder = new ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.audio_playlist_row, parent, false));
        // The position is read at click time rather than captured, because the holder is rebound
        // to other positions. While a layout is pending it can be NO_POSITION (-1), which is
        // passed on unchanged.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener(
                (menu, v, menuInfo) -> contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        final String description = (item != null ? item.description : null);
        holder.subtitle.setText(description);
        // A null or empty description hides the subtitle with GONE, so the title alone fills the
        // row.
        holder.subtitle.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // Each visual property is set in both branches because a recycled holder keeps whatever
        // its previous row set.
        final boolean current = playlist.isCurrent(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Color 0 is fully transparent, which clears a highlight left over from a recycled current
        // row.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : 0);
        final boolean playing = current && playlist.state == AudioService.PlaybackState.Playing;
        // INVISIBLE rather than GONE keeps the indicator's space, so the row's layout does not
        // shift when playback starts or stops.
        holder.playingIndicator.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
    }
}
