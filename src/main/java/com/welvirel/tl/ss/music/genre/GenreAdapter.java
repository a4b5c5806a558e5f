/*
 * Shows the device's genres as a grid below a single header row, and lets the user pick several
 * genres to play, share or pass to an add screen. Adapter position 0 is always the header, so each
 * genre row reads genres and selectedFlags at its position minus one. A long press or
 * enterEditMode turns on selection. After that, taps flip a genre's flag, keep selectedCount in
 * step and broadcast the new count so the hosting screen can update its title. The bulk actions
 * gather the songs of each flagged genre through MediaStoreQueries and then broadcast
 * ACTION_STOP_EDITMODE, while setGenres and clearSelection rebuild the flag array to match the
 * list.
 */
package com.welvirel.tl.ss.music.genre;

import android.annotation.SuppressLint;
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
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.AddOptionData;
import com.welvirel.tl.ss.music.model.Genre;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.image.ImageUtils;
import com.welvirel.tl.ss.music.query.LabelProvider;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.BaseHolder> implements LabelProvider {

    /**
     * Sent as the CALL_FROM_CLASS extra when a genre is opened, marking the request as coming from
     * the genre list.
     */
    public static String callSource ="FROM_GENRES";
    private Context context;
    private GenreFragment listener;
    private Common app;
    private ArrayList<Genre> genres;
    /**
     * While true, bound genre rows show a chosen or unchosen icon and taps toggle selection
     * instead of opening the genre.
     */
    boolean editMode = false;
    /**
     * Set on the first long press of a selection session so NEED_UPDATE_TITLE is sent only once;
     * clearSelection resets it.
     */
    boolean titleUpdated = false;
    /**
     * Count of entries equal to 1 in selectedFlags, adjusted on each toggle rather than recounted
     * from the array.
     */
    int selectedCount = 0;
    /**
     * Reused buffer filled by the bulk actions and cleared at the start of each, so the list
     * returned by collectSelectedTracks changes on the next call.
     */
    ArrayList<Song> selectedTracks = new ArrayList<>();
    /**
     * Shared by all genre rows, so the one-second tap guard applies across the whole grid rather
     * than per row.
     */
    private long lastClickTime = 0;

    /**
     * Takes the context and the Common application object from the fragment's activity, so the
     * fragment must be attached when the adapter is built.
     */
    public GenreAdapter(GenreFragment genreFragment) {
        listener = genreFragment;
        context = listener.getActivity();
        app = (Common) listener.getActivity().getApplicationContext();
    }

    class BaseHolder extends RecyclerView.ViewHolder {


        public BaseHolder(View v) {
            super(v);
        }
    }
    /**
     * One slot per genre at the same index as genres, where 1 means selected and 0 means not; it
     * stays null until setGenres runs, so the selection methods need setGenres first.
     */
    private int[] selectedFlags;



    /**
     * Gathers the selected songs first, then ends edit mode by broadcast whether or not anything
     * was chosen, and opens AddOptionActivity through the host only when at least one song was
     * found; the cast requires the context to be an SSmusicActivity.
     */
    public void openAddOptions() {
        ArrayList<Song> selected = collectSelectedTracks();
        Intent stopEditMode = new Intent();
        stopEditMode.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(stopEditMode);
        if (selected != null && selected.size() > 0) {
            Intent intent = new Intent(context, AddOptionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("BOTTOM_ADD_DATA", new AddOptionData(selected));
            ((SSmusicActivity) context).handleIntent(intent);
        }
    }

    /**
     * Concatenates the songs of every flagged genre in list order, so flags {1,0,1} query genres 0
     * and 2; an exception stops the loop, but the songs gathered so far are still returned.
     */
    ArrayList<Song> collectSelectedTracks() {
        try {
            selectedTracks.clear();
            for (int i = 0; i < selectedFlags.length; i++) {
                if (selectedFlags[i] == 1) {
                    selectedTracks.addAll(MediaStoreQueries.querySongs("GENRES", String.valueOf(genres.get(i).id)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedTracks;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(BaseHolder baseHolder, int position) {
        // The header occupies position 0, so position 3 shows genres.get(2) and reads
        // selectedFlags[2].
        int genresPosition = position - 1;
        int viewType = this.getItemViewType(position);
        if(viewType != 0) {
            if(viewType == 1) {
                GenreHolder holder = (GenreHolder)baseHolder;
                if(this.editMode) {
                    if(this.selectedFlags[genresPosition] != 1) {
                        holder.unchosenIcon.setVisibility(View.VISIBLE);
                        holder.chosenIcon.setVisibility(View.GONE);
                    } else {
                        holder.chosenIcon.setVisibility(View.VISIBLE);
                        holder.unchosenIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.chosenIcon.setVisibility(View.GONE);
                    holder.unchosenIcon.setVisibility(View.GONE);
                }

                // Both callbacks are empty, so a failed image load is left to Picasso's own
                // behaviour.
                Picasso.get().load(genres.get(genresPosition).artUri).
                        into(holder.image, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });

                try {
                    holder.titleText.setText(genres.get(genresPosition).name);
                    // Runs a song query for this genre on every bind to build the count text; if
                    // anything here throws, the subtitle is hidden.
                    String subText = String.valueOf(MediaStoreQueries.querySongs("GENRES", String.valueOf(genres.get(genresPosition).id)).size()) + " " + context.getResources().getString(R.string.track_count);
                    holder.subText.setText(subText);
                    holder.subText.setVisibility(View.VISIBLE);
                } catch (Exception e){
                    e.printStackTrace();
                    holder.subText.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // In edit mode the header is dimmed to 30% opacity and floatView is shown; outside
            // edit mode both are restored.
            HeaderHolder headerHolder = (HeaderHolder) baseHolder;
            if (editMode) {
                headerHolder.floatView.setVisibility(View.VISIBLE);
                headerHolder.header.setAlpha(0.3f);
            } else {
                headerHolder.floatView.setVisibility(View.GONE);
                headerHolder.header.setAlpha(1f);
            }
        }
    }

    /**
     * Header row whose play-all and shuffle buttons are hidden, so only the sort button gets a
     * click listener.
     */
    class HeaderHolder extends BaseHolder implements View.OnClickListener {

        ImageView sortButton;
        RelativeLayout header;
        TextView shuffleButton;
        TextView playAllButton;
        View floatView;

        public HeaderHolder(View vw) {

            super(vw);
            header = vw.findViewById(R.id.header);
            sortButton = vw.findViewById(R.id.sort_song);
            playAllButton = vw.findViewById(R.id.song_playall);
            playAllButton.setVisibility(View.GONE);
            shuffleButton = vw.findViewById(R.id.song_shuffall);
            shuffleButton.setVisibility(View.GONE);
            floatView = vw.findViewById(R.id.float_view);
            sortButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                switch (v.getId()) {
                    case R.id.sort_song:
                        // Passes the sort button view to the fragment, which shows the sort menu.
                        listener.showSortMenu(v);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_view_item_genre, viewGroup, false);
        // Type 1 and any unknown type get a genre cell; type 0 gets the header layout.
        if (viewType == 1) {
            return new GenreHolder(view);
        } else if (viewType == 0) {
            View header = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.song_header, viewGroup, false);
            return new HeaderHolder(header);
        } else {
            return new GenreHolder(view);
        }
    }

    /**
     * Collects songs the same way as collectSelectedTracks but with no try block around the
     * queries, and needs setGenres to have run; playback starts at the first collected song, then
     * edit mode is ended by broadcast.
     */
    void playSelected() {
        selectedTracks.clear();
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i] == 1) {
                selectedTracks.addAll(MediaStoreQueries.querySongs("GENRES", String.valueOf(genres.get(i).id)));
            }
        }
        if (selectedTracks != null && selectedTracks.size() > 0) {
            app.getPlaybackController().playSongAt(selectedTracks,0);
        }

        Intent stopEditMode = new Intent();
        stopEditMode.setAction("ACTION_STOP_EDITMODE");
        listener.getActivity().sendBroadcast(stopEditMode);
    }

    /**
     * Sets every flag to 1 or 0 and sets selectedCount to match; no count broadcast is sent here.
     */
    void selectAll(boolean select) {
        if (select) {
            for (int i = 0; i < selectedFlags.length; i++) {
                selectedFlags[i] = 1;
            }
            selectedCount = selectedFlags.length;
        } else {
            for (int i = 0; i < selectedFlags.length; i++) {
                selectedFlags[i] = 0;
            }
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }


    /**
     * Turns on selection with a count of 0 and asks the host to update its title, passing the
     * genre total as SUM_ITEM.
     */
    void enterEditMode() {
        editMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        intent.putExtra("NEED_UPDATE_TITLE", true);
        intent.putExtra("SUM_ITEM", genres.size());
        listener.getActivity().sendBroadcast(intent);

        notifyDataSetChanged();
    }

    void shareSelectedSongs() {
        selectedTracks.clear();
        // This gathers songs the same way as playSelected, but shares them instead of playing
        // them.
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i] == 1) {
                selectedTracks.addAll(MediaStoreQueries.querySongs("GENRES", String.valueOf(genres.get(i).id)));
            }
        }
        if (selectedTracks != null && selectedTracks.size() > 0) {
            // Sharing is skipped when no song was found, but edit mode still ends below.
            MusicUtils.shareSongs(listener.getActivity(), selectedTracks);
        }
        Intent stopEditMode = new Intent();
        stopEditMode.setAction("ACTION_STOP_EDITMODE");
        listener.getActivity().sendBroadcast(stopEditMode);
    }

    /**
     * Leaves edit mode and replaces the flags with a zeroed array sized to the current list;
     * resetting titleUpdated lets the next long press request a title update again.
     */
    void clearSelection() {
        editMode = false;
        titleUpdated = false;
        selectedFlags = new int[genres.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Grid cell for one genre, whose card size is fixed once when the holder is built.
     */
    class GenreHolder extends BaseHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView titleText;
        private ImageView image;
        private TextView subText;
        private ImageView unchosenIcon;
        private ImageView chosenIcon;

        public GenreHolder(View view) {
            super(view);
            // Cell width is the full screen width split across the column count, for example 1080
            // px over 3 columns gives 360 px; the height is that width minus 20 dp, so the card is
            // slightly wider than tall.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            int numColumns = Common.getGridColumnCount();
            width = width / numColumns;

            titleText = view.findViewById(R.id.gridViewTitleText);
            subText = view.findViewById(R.id.gridViewSubText);
            image = view.findViewById(R.id.gridViewImage);
            chosenIcon =  view.findViewById(R.id.has_choose);
            unchosenIcon =  view.findViewById(R.id.has_not_choose);
            CardView cardView = view.findViewById(R.id.gridViewImage1);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();

            params.width = width;
            params.height = width - ImageUtils.dpToPx(listener.getActivity(), 20.0F);
            cardView.setLayoutParams(params);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Edit-mode taps toggle the genre's flag and broadcast the new count; otherwise the
            // tap opens the genre.
            if (editMode) {
                // A tap before the list is laid out again has no position yet.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (selectedFlags[getAdapterPosition() - 1] == 1) {
                    selectedCount--;
                    selectedFlags[getAdapterPosition() - 1] = 0;

                } else {
                    selectedCount++;
                    selectedFlags[getAdapterPosition() - 1] = 1;
                }

                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                listener.getActivity().sendBroadcast(intent);
                notifyDataSetChanged();
            } else {

                // Ignores taps within one second of the last accepted one; the time is recorded
                // before the position check, so a tap on a stale position still restarts the
                // window.
                if(System.currentTimeMillis() - lastClickTime < 1000)
                    return;
                lastClickTime = System.currentTimeMillis();
                //avoid crash when layout not update yet but user click on invalid position
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                
                try {
                    // The fragment receives the genre's albums and its index, and when it returns
                    // true the tap ends here; if the query throws, the genre is opened anyway.
                    if (listener.removeIfEmpty(MediaStoreQueries.queryAlbums("GENRES", ""+ genres.get(getAdapterPosition() - 1).id), getAdapterPosition() - 1))
                        return;
                } catch (Exception e) {
                    e.printStackTrace();
                }

		
                try {
                    // Packs the title, source, genre id, art URI and a track-count text into the
                    // intent, and lets SSmusicActivity handle it rather than starting it directly.
                    Intent intent = new Intent(context, ActivityCommon.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TITLE_FRAGMENT", genres.get(getAdapterPosition() - 1).name);
		            intent.putExtra("CALL_FROM_CLASS", callSource);
                    intent.putExtra("ADAPTER_VALUE", String.valueOf(genres.get(getAdapterPosition() - 1).id));
                    intent.putExtra("FAV_IMG_URI", String.valueOf(genres.get(getAdapterPosition() - 1).artUri));
                    String subText = String.valueOf(MediaStoreQueries.querySongs("GENRES", String.valueOf(genres.get(getAdapterPosition() - 1).id)).size()) + " " + context.getResources().getString(R.string.track_count);
                    intent.putExtra("FAV_NUM_TRACK", subText);
                    ((SSmusicActivity) context).handleIntent(intent);
                } catch (Exception e){
                    e.printStackTrace();
                }


            }
        }

        @Override
        public boolean onLongClick(View v) {
            try {
                // A long press always enters edit mode and toggles the pressed genre, so
                // long-pressing an already selected genre deselects it.
                editMode = true;

                    if (selectedFlags[getAdapterPosition() - 1] == 1) {
                        selectedCount--;
                        selectedFlags[getAdapterPosition() - 1] = 0;

                    } else {
                        selectedCount++;
                        selectedFlags[getAdapterPosition() - 1] = 1;
                    }

                    Intent intent = new Intent();
                    intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                    intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                    // NEED_UPDATE_TITLE is added only on the first long press since the last
                    // clearSelection, while SUM_ITEM is sent every time.
                    if (!titleUpdated) {
                        titleUpdated = true;
                        intent.putExtra("NEED_UPDATE_TITLE", true);
                    }
                    intent.putExtra("SUM_ITEM", genres.size());
                    listener.getActivity().sendBroadcast(intent);
                    notifyDataSetChanged();
                } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true consumes the long press, so the normal click does not also fire.
            return true;

        }
    }




    /**
     * Replaces the list and resets the selection to nothing selected, leaving editMode unchanged.
     */
    public void setGenres(ArrayList<Genre> genres) {
        try {
            this.genres = genres;
            selectedFlags = new int[genres.size()];
            selectedCount = 0;
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLabel(int position) {
        try {
            // Reads genres at the given index directly and returns the first character of its
            // name; an empty or null name throws, and "-" is returned instead.
            return String.valueOf(genres.get(position).name.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, which still shows when genres is null or empty.
        return genres != null ? genres.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 a genre; onCreateViewHolder and onBindViewHolder branch
        // on these values.
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }
}
