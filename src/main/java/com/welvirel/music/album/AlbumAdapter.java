/*
 * Feeds a RecyclerView grid of albums with a header row at adapter position 0, so album i sits at
 * position i+1. A parallel int array of 0/1 flags records the selection while edit mode is on.
 * Taps and long presses toggle those flags and broadcast the selected count. The play, share and
 * add actions expand each flagged album into its songs through MediaStoreQueries, then broadcast a
 * stop-edit-mode action. Outside edit mode a tap opens the album screen through the host
 * activity's handleIntent. setAlbums has to run before any selection method, because selectedFlags
 * starts out null.
 */
package com.welvirel.music.album;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.model.AddOptionData;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.LabelProvider;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.image.ImageUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.BaseViewHolder> implements LabelProvider {

    /**
     * Null until setAlbums; the album at index i is shown at adapter position i+1.
     */
    private ArrayList<Album> albums;
    private AlbumFragment host;
    private Context context;
    /**
     * While true, album rows show check icons and taps toggle the selection instead of opening the
     * album; enterEditMode or a long press sets it, and exitEditMode clears it.
     */
    boolean inEditMode = false;
    /**
     * Holds one entry per album, 1 for selected and 0 otherwise; it is reallocated to
     * albums.size() whenever the list is set or edit mode ends, which keeps it the same length as
     * albums.
     */
    private int[] selectedFlags;
    /**
     * Lets only the first long press of an edit session ask the receiver to update its title;
     * exitEditMode resets it.
     */
    boolean titleSent = false;
    /**
     * Running count of the flags set to 1, kept up to date by the toggles and by selectAll rather
     * than recounted.
     */
    int selectedCount = 0;
    /**
     * Shared buffer that each action refills; getSelectedSongs returns this same list, so a later
     * call overwrites what an earlier caller holds.
     */
    ArrayList<Song> selectedSongs = new ArrayList<>();
    private Common app;

    public AlbumAdapter(AlbumFragment host) {
        this.host = host;
        this.context = host.getContext();
        app = (Common) this.host.getContext().getApplicationContext();
    }

    /**
     * Broadcasts the stop first, then hands an AddOptionActivity intent carrying the songs in
     * AddOptionData to the host activity, but only when at least one song was gathered; context
     * must be an SSmusicActivity.
     */
    public void sendSelectionToOptions(){
        ArrayList<Song> songs = getSelectedSongs();

        Intent clearEditModeItem = new Intent();
        clearEditModeItem.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(clearEditModeItem);

        if (songs != null && songs.size() > 0){
            Intent bottomAddIntent = new Intent(context, AddOptionActivity.class);
            bottomAddIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            AddOptionData addOptionData = new AddOptionData(songs);
            bottomAddIntent.putExtra("BOTTOM_ADD_DATA",addOptionData);
            ((SSmusicActivity) context).handleIntent(bottomAddIntent);
        }
    }

    /**
     * Walks the flags in album order and appends each selected album's songs, queried by album id,
     * so selecting albums of 3 and 5 songs yields an 8-song list in album order.
     */
    ArrayList<Song> getSelectedSongs() {
        selectedSongs.clear();
        for (int i = 0; i < selectedFlags.length; i++)
            if (selectedFlags[i] == 1) {
                selectedSongs.addAll(MediaStoreQueries.querySongs("ALBUMS", String.valueOf(albums.get(i).id)));
            }
        return selectedSongs;
    }

    /**
     * Gathers songs the same way as getSelectedSongs and plays the combined list from index 0; an
     * empty selection skips playback but still broadcasts the stop. A NullPointerException, for
     * example with unallocated flags, is only logged and also skips the stop broadcast.
     */
    void playSelected() {
        try {
            selectedSongs.clear();
            for (int i = 0; i < selectedFlags.length; i++)
                if (selectedFlags[i] == 1) {
                    selectedSongs.addAll(MediaStoreQueries.querySongs("ALBUMS", String.valueOf(albums.get(i).id)));
                }
            if (selectedSongs != null && selectedSongs.size() > 0)
                app.getPlaybackController().playSongAt(selectedSongs, 0);

            Intent clearEditModeItem = new Intent();
            clearEditModeItem.setAction("ACTION_STOP_EDITMODE");
            host.getContext().sendBroadcast(clearEditModeItem);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets every flag to 1 or 0 and sets the count directly, so 12 albums give a count of 12; it
     * redraws all rows but broadcasts no new count.
     */
    void selectAll( boolean selectAll) {
        if (selectAll) {
            for (int i = 0; i < selectedFlags.length; i++)
                selectedFlags[i] = 1;
            selectedCount = selectedFlags.length;
        } else {
            for (int i = 0; i < selectedFlags.length; i++)
                selectedFlags[i] = 0;
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Announces edit mode with a count of 0, a title-update request and the album total; it leaves
     * the flags and titleSent untouched.
     */
    void enterEditMode() {
        inEditMode = true;

        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        intent.putExtra("NEED_UPDATE_TITLE", true);
        intent.putExtra("SUM_ITEM", albums.size());
        host.getContext().sendBroadcast(intent);

        notifyDataSetChanged();
    }

    /**
     * Same gathering as playSelected, then passes the songs to MusicUtils.shareSongs only when the
     * list is non-empty; the stop is broadcast either way.
     */
    void shareSelectedSongs(){
        selectedSongs.clear();
        for (int i = 0; i < selectedFlags.length; i++)
            if (selectedFlags[i] == 1) {
                selectedSongs.addAll(MediaStoreQueries.querySongs("ALBUMS", String.valueOf(albums.get(i).id)));
            }
        if (selectedSongs != null && selectedSongs.size() > 0)
            MusicUtils.shareSongs(host.getContext(), selectedSongs);

        Intent clearEditModeItem = new Intent();
        clearEditModeItem.setAction("ACTION_STOP_EDITMODE");
        host.getContext().sendBroadcast(clearEditModeItem);
    }

    /**
     * Discards all selections by allocating a fresh zeroed array; if albums is null, the
     * NullPointerException is logged after inEditMode and titleSent have already been cleared.
     */
    void exitEditMode() {
        try {
            inEditMode = false;
            titleSent = false;

            selectedFlags = new int[albums.size()];
            selectedCount = 0;

            notifyDataSetChanged();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigns the list before sizing the flags, so a null list is still stored; the exception from
     * size() is then logged and the old flags remain.
     */
    public void setAlbums(ArrayList<Album> albums) {
        try {
            this.albums = albums;

            selectedFlags = new int[albums.size()];
            selectedCount = 0;
            notifyDataSetChanged();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Label for fast scrolling, taken from the first character of the album name at the given
     * position without a header offset; an empty or null name or an out-of-range index gives "-".
     */
    @Override
    public String getLabel(int position) {
        try {
            return String.valueOf(albums.get(position).name.charAt(0));
        }
        catch (Exception e){
            e.printStackTrace();
            return "-";
        }

    }

    @Override
    public int getItemCount() {
        if (albums != null){
            // The extra row is the header, so the count is 1 even when there are no albums.
            return albums.size() + 1;
        }
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return 0;
        else return 1;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The album layout is inflated on every call, including calls that go on to build the
        // header.
        View albumView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_view_item_pro, viewGroup, false);
        if (viewType == 1) return new AlbumViewHolder(albumView);
        else if (viewType == 0) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.song_header, viewGroup, false);
            return new HeaderViewHolder(view);
        } else return new AlbumViewHolder(albumView);

    }

    @Override
    public void onBindViewHolder(final BaseViewHolder baseViewHolder, int position) {
        // Converts the adapter position to an album index; for the header it is -1 and goes
        // unused.
        int fixPosition = position - 1;
        switch (getItemViewType(position)) {
            case 0: {
                HeaderViewHolder headerHolder = (HeaderViewHolder) baseViewHolder;
                // During edit mode the header is dimmed to 30% alpha and its float view is shown;
                // outside edit mode both are restored, because recycled holders keep their old
                // state.
                if (this.inEditMode) {
                    headerHolder.floatView.setVisibility(View.VISIBLE);
                    headerHolder.headerLayout.setAlpha(0.3f);
                } else {
                    headerHolder.floatView.setVisibility(View.GONE);
                    headerHolder.headerLayout.setAlpha(1.0f);
                }

                break;
            }
            case 1: {
                final AlbumViewHolder viewHolder = (AlbumViewHolder) baseViewHolder;

                if (inEditMode) {
                    // Flags are read only in edit mode; outside it both icons are hidden
                    // regardless of the selection.
                    if (selectedFlags[fixPosition] != 1) {
                        viewHolder.uncheckedIcon.setVisibility(View.VISIBLE);
                        viewHolder.checkedIcon.setVisibility(View.GONE);
                    } else {
                        viewHolder.checkedIcon.setVisibility(View.VISIBLE);
                        viewHolder.uncheckedIcon.setVisibility(View.GONE);
                    }
                }
                else {
                    viewHolder.checkedIcon.setVisibility(View.GONE);
                    viewHolder.uncheckedIcon.setVisibility(View.GONE);
                }

                viewHolder.titleView.setText(albums.get(fixPosition).name);
                viewHolder.subTextView.setText(albums.get(fixPosition).artist);
                try {
                    // If Picasso fails to load the art URI the image is hidden, and success makes
                    // it visible again, since a recycled holder may carry GONE from an earlier
                    // failure.
                    Picasso.get().load(MusicUtils.getAlbumArtUri(albums.get(fixPosition).id).toString()).into(viewHolder.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            viewHolder.imageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            viewHolder.imageView.setVisibility(View.GONE);

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder){
        super.onViewDetachedFromWindow(holder);
        // Stops any animation still running on a row as it leaves the window, so it doesn't carry
        // over when the holder is reused.
        holder.itemView.clearAnimation();
    }

    class BaseViewHolder extends RecyclerView.ViewHolder{
        public BaseViewHolder(View itemView){
            super(itemView);
        }
    }

    class AlbumViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView titleView;
        private TextView subTextView;
        private ImageView imageView;
        private CardView cardView;
        private ImageView checkedIcon;
        private ImageView uncheckedIcon;

        public AlbumViewHolder(View itemView) {
            super(itemView);

            // Cell size is the screen width divided by the column count, taken from the system
            // display metrics; for example 1080 px / 3 = 360 px wide, with the card height 20 dp
            // less than that.
            final int size = Resources.getSystem().getDisplayMetrics().widthPixels/ Common.getGridColumnCount();

            titleView = itemView.findViewById(R.id.gridViewTitleText);
            subTextView = itemView.findViewById(R.id.gridViewSubText);
            imageView = itemView.findViewById(R.id.gridViewImage);
            cardView = itemView.findViewById(R.id.gridViewImage1);
            checkedIcon = itemView.findViewById(R.id.has_choose);
            uncheckedIcon = itemView.findViewById(R.id.has_not_choose);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            params.width = size;
            params.height = size - ImageUtils.dpToPx(AlbumAdapter.this.host.getContext(),20f);
            cardView.setLayoutParams(params);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (inEditMode){
                // A tap before the list is laid out again has no position yet.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Subtracting 1 turns the adapter position into an album index; a tap toggles the
                // flag and sends the new count without a title request.
                if (selectedFlags[getAdapterPosition() - 1] == 1){
                    selectedCount--;
                    selectedFlags[getAdapterPosition() - 1] = 0;
                }
                else {
                    selectedCount++;
                    selectedFlags[getAdapterPosition() - 1] = 1;
                }

                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                host.getContext().sendBroadcast(intent);

                notifyDataSetChanged();
            }
            else {
                try {
                    // Re-queries the album's songs; when host.removeIfEmpty returns true the tap
                    // ends here without opening the album, and any exception is logged before
                    // navigation carries on.
                    if(host.removeIfEmpty(MediaStoreQueries.querySongs("ALBUMS", "" + albums.get(getAdapterPosition() - 1).id), getAdapterPosition() - 1)){
                        return;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    // Passes the id, name, artist, art URI and the card's transition name, and
                    // routes the intent through the host activity's handleIntent rather than
                    // starting it directly.
                    Intent intent = new Intent(host.getContext(), AlbumActivity.class);
                    intent.putExtra("EXTRA_ALBUM_ID", albums.get(getAdapterPosition() - 1).id);
                    intent.putExtra("EXTRA_ALBUM_NAME", albums.get(getAdapterPosition() - 1).name);
                    intent.putExtra("EXTRA_ALBUM_ARTIST", albums.get(getAdapterPosition() - 1).artist);
                    intent.putExtra("EXTRA_IMAGE_URI", MusicUtils.getAlbumArtUri(albums.get(getAdapterPosition() - 1).id).toString());
                    intent.putExtra("EXTRA_IMAGE_TRANSITION_NAME", ViewCompat.getTransitionName(cardView));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    ((SSmusicActivity) host.getContext()).handleIntent(intent);

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

        }

        /**
         * Always turns on edit mode and toggles this row, so long-pressing a row that is already
         * selected deselects it; returning true consumes the press.
         */
        @Override
        public boolean onLongClick(View v) {
            try {
                inEditMode = true;

                if (selectedFlags[getAdapterPosition() - 1] == 1){
                    selectedCount--;
                    selectedFlags[getAdapterPosition() - 1] = 0;
                }
                else {
                    selectedCount++;
                    selectedFlags[getAdapterPosition() - 1] = 1;
                }

                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                // Only the first long press per session asks for a title update; later presses
                // send just the count and total.
                if (!titleSent) {
                    titleSent = true;
                    intent.putExtra("NEED_UPDATE_TITLE", true);
                }
                intent.putExtra("SUM_ITEM", albums.size());
                host.getContext().sendBroadcast(intent);

                notifyDataSetChanged();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return true;
        }
    }

    /**
     * Header row whose play-all and shuffle texts are hidden at creation; only the sort button
     * gets a click listener.
     */
    class HeaderViewHolder extends BaseViewHolder implements View.OnClickListener {

        ImageView sortButton;
        TextView playAllText, shuffleText;
        View floatView;
        RelativeLayout headerLayout;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerLayout = itemView.findViewById(R.id.header);
            sortButton = itemView.findViewById(R.id.sort_song);
            playAllText = itemView.findViewById(R.id.song_playall);
            playAllText.setVisibility(View.GONE);
            shuffleText = itemView.findViewById(R.id.song_shuffall);
            shuffleText.setVisibility(View.GONE);
            floatView = itemView.findViewById(R.id.float_view);

            sortButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // Ignores clicks arriving while the header has no adapter position, then opens the
                // host's sort menu for the sort button.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    if(v.getId() ==  R.id.sort_song){
                        host.showSortMenu(v);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
