/*
 * Backs a favourites grid. The first cell is a fixed Favourites tile, and the other cells are
 * saved HomeItem entries for albums, artists and genres. Adapter position p greater than 0 maps to
 * items[p - 1], and selectedFlags has one slot per cell, so its length is items.size() + 1. A tap
 * opens the chosen content through the host activity. A long press, or enterEditMode, switches to
 * selection mode, and each toggle is broadcast as ACTION_CLICK_ON_EDIT_MODE with the selected
 * count and the total. Play and share turn each selected cell into songs with media-store queries,
 * act on them, and then broadcast ACTION_STOP_EDITMODE. The application object, cast to Common,
 * supplies the playback controller.
 */
package com.welvirel.tl.ss.main.favorite;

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
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.adapter.SongPageAdapter;
import com.welvirel.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.genre.GenreAdapter;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.image.ImageUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.HomeViewHolder> {

    ArrayList<HomeItem> items = null;

    FavoriteFragment fragment;
    Context context;
    Common common;

    /**
     * The fragment must already be attached, because its context is captured here once and used
     * for every later broadcast, query and cast.
     */
    public HomeAdapter(FavoriteFragment fragment) {

        this.fragment = fragment;
        this.context = fragment.getContext();
        this.common = (Common) this.fragment.getContext().getApplicationContext();
    }

    @Override
    public HomeAdapter.HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_genre, parent, false);
        return new HomeAdapter.HomeViewHolder(v);
    }

    /**
     * selectedFlags stays null until setItems is first called with a list. selectedCount is the
     * number of 1s, kept in step by the toggles and selectAll. titleShown makes a long press send
     * NEED_UPDATE_TITLE only once, until resetEditState clears it.
     */
    boolean editMode = false;
    boolean titleShown = false;
    int[] selectedFlags;
    int selectedCount = 0;
    ArrayList<Song> selectedList = new ArrayList<Song>();

    /**
     * The Favourites cell is included, so selecting all of 3 items gives selectedCount 4.
     */
    void selectAll(boolean status) {
        if (status == true) {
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
     * Removes selected entries only from the stored playlist data. Neither items nor selectedFlags
     * changes here; the grid's list changes only when setItems is called again.
     */
    void removeSelectedItems() {
        for (int i = 0; i < selectedFlags.length; i++) {
            // Index 0 is skipped because the Favourites tile has no HomeItem to remove. Flag i maps
            // to items[i - 1].
            if (i != 0) {
                if (selectedFlags[i] == 1) {
                    PlaylistManager playlistManager = PlaylistManager.getInstance(context);
                    playlistManager.remove(items.get(i - 1));
                }
            }
        }
    }

    /**
     * Songs are queued in flag order and playback starts at the first song. The stop broadcast is
     * sent even when nothing was selected.
     */
    void playSelectedItems() {
        collectSelectedItems();
        if (selectedList != null && selectedList.size() > 0) {
            common.getPlaybackController().playSongAt(selectedList, 0);
        }

        Intent selectIntent = new Intent();
        selectIntent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(selectIntent);
    }

    void shareSelectedSongs() {
        collectSelectedItems();
        if (selectedList != null && selectedList.size() > 0) {
            MusicUtils.shareSongs(context, selectedList);
        }
        Intent selectIntent = new Intent();
        selectIntent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(selectIntent);
    }

    /**
     * SUM_ITEM counts the Favourites tile as well, so 5 saved items report 6. items must be
     * non-null.
     */
    void enterEditMode() {
        editMode = true;
        Intent editItem = new Intent();
        editItem.setAction("ACTION_CLICK_ON_EDIT_MODE");
        editItem.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        editItem.putExtra("NEED_UPDATE_TITLE", true);
        editItem.putExtra("SUM_ITEM", items.size() + 1);
        context.sendBroadcast(editItem);
        notifyDataSetChanged();
    }

    /**
     * Leaves edit mode and reallocates the flags for the current item count, which also clears the
     * selection.
     */
    void resetEditState() {
        editMode = false;
        titleShown = false;
        selectedFlags = new int[items.size() + 1];
        selectedCount = 0;
        notifyDataSetChanged();
    }
    /**
     * Refills the one shared selectedList and returns that same list, so earlier results are
     * replaced by each call. The Favourites cell adds the songs of playlist "-2", the same value
     * its tap passes on. Other cells are matched by type against the localized album, artist and
     * genre strings, without regard to case. A type that matches none of them adds nothing.
     */
    ArrayList<Song> collectSelectedItems() {
        selectedList.clear();
        for (int i = 0; i < selectedFlags.length; i++) {

            if (selectedFlags[i] == 1) {
                if (i == 0) {
                    selectedList.addAll(MediaStoreQueries.querySongs("PLAYLISTS", "-2"));
                } else {//album, artist, genre
                    if (items.get(i - 1).type.equalsIgnoreCase(context.getResources().getString(R.string.album))) {
                        selectedList.addAll(MediaStoreQueries.querySongs("ALBUMS", items.get(i - 1).value));
                    } else if (items.get(i - 1).type.equalsIgnoreCase(context.getResources().getString(R.string.artist))) {
                        selectedList.addAll(MediaStoreQueries.querySongs("ARTIST", items.get(i - 1).value));
                    } else if (items.get(i - 1).type.equalsIgnoreCase(context.getResources().getString(R.string.genres))) {
                        selectedList.addAll(MediaStoreQueries.querySongs("GENRES", items.get(i - 1).value));
                    }
                }
            }
        }
        return selectedList;
    }


    @Override
    public void onBindViewHolder(final HomeAdapter.HomeViewHolder holder, int position) {

        // selection icons: only shown in edit mode
        if (editMode == true) {
            if (selectedFlags[position] != 1) {
                holder.uncheckIcon.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.GONE);
            } else {
                holder.checkIcon.setVisibility(View.VISIBLE);
                holder.uncheckIcon.setVisibility(View.GONE);
            }
        } else {
            holder.checkIcon.setVisibility(View.GONE);
            holder.uncheckIcon.setVisibility(View.GONE);
        }

        // Cell 0 is always the fixed Favourites tile, with no badge, no subtitle and a bundled
        // image.
        if (position == 0) {

            holder.favText.setVisibility(View.GONE);
            holder.titleText.setText(R.string.favourites);
            holder.subText.setText("");

            Picasso.get()
                    .load(R.drawable.def4)
                    .into(holder.image);

        } else {
            holder.favText.setVisibility(View.VISIBLE);
            // The badge comes from the screen the item was saved from, compared without regard to
            // case.
            if (items.get(position - 1).source.equalsIgnoreCase(SongPageAdapter.ARTIST_SOURCE)) {
                holder.favText.setText(R.string.artist);
            } else if (items.get(position - 1).source.equalsIgnoreCase(GenreAdapter.callSource)) {
                holder.favText.setText(R.string.genres);
            } else if (items.get(position - 1).source.equalsIgnoreCase(AlbumActivity.class.getSimpleName())) {
                holder.favText.setText(R.string.album);
            }
            Picasso.get()
                    .load(items.get(position - 1).imageUri)
                    .into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });

            holder.titleText.setText(items.get(position - 1).title);
            holder.subText.setText(items.get(position - 1).subtitle);
        }
    }

    /**
     * A null list is ignored and the current list is kept. The flags are reallocated to
     * items.size() + 1, all clear. selectedCount and editMode are left unchanged.
     */
    public void setItems(ArrayList<HomeItem> newItems) {
        if (newItems != null) {
            this.items = newItems;
            selectedFlags = new int[items.size() + 1];
            notifyDataSetChanged();
        }

    }

    class HomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView titleText;
        private TextView subText;
        private TextView favText;
        private ImageView image;
        CardView cardView;
        private ImageView checkIcon;
        private ImageView uncheckIcon;

        public HomeViewHolder(View v) {
            super(v);
            // Same sizing as the album grid: the screen width divided by the column count, with
            // the card height 20 dp less than its width.
            int cellSize = Resources.getSystem().getDisplayMetrics().widthPixels / Common.getGridColumnCount();

            this.favText = v.findViewById(R.id.center_text1_fav);
            this.titleText = v.findViewById(R.id.gridViewTitleText);
            this.subText = v.findViewById(R.id.gridViewSubText);
            this.image = v.findViewById(R.id.gridViewImage);
            this.checkIcon = v.findViewById(R.id.has_choose);
            this.uncheckIcon = v.findViewById(R.id.has_not_choose);
            this.cardView = v.findViewById(R.id.gridViewImage1);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            params.width = cellSize;
            params.height = cellSize - ImageUtils.dpToPx(fragment.getContext(), 20.0F);
            this.cardView.setLayoutParams(params);

            v.setOnClickListener(this);
            v.setOnLongClickListener(HomeViewHolder.this);
        }

        @Override
        public void onClick(View v) {
            try {
                if (editMode == true) {
                    // Toggles the flag at this cell's adapter position. A position of -1 throws,
                    // and the catch below handles it.
                    if (selectedFlags[getAdapterPosition()] == 1) {
                        selectedCount--;
                        selectedFlags[getAdapterPosition()] = 0;
                    } else {
                        selectedCount++;
                        selectedFlags[getAdapterPosition()] = 1;
                    }
                    Intent selectIntent = new Intent();
                    selectIntent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                    selectIntent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                    context.sendBroadcast(selectIntent);
                    HomeAdapter.this.notifyDataSetChanged();

                } else {
                    // Every branch hands its intent to the host's handleIntent, so the context
                    // must be an SSmusicActivity.
                    Intent intent = new Intent(context, ActivityCommon.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (getAdapterPosition() == 0) {
                        intent.putExtra("TITLE_FRAGMENT", context.getResources().getString(R.string.favourites));
                        intent.putExtra("CALL_FROM_CLASS", FavoriteFragment.TAG);
                        // "-2" marks the Favourites playlist, the same value collectSelectedItems
                        // queries for cell 0.
                        intent.putExtra("ADAPTER_VALUE", "-2");
                        ((SSmusicActivity) context).handleIntent(intent);
                    } else if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        if (items.get(getAdapterPosition() - 1).source.equalsIgnoreCase(AlbumActivity.class.getSimpleName())) {
                            intent = new Intent(context, AlbumActivity.class);
                            // An album entry stores its id as text. A value that is not numeric
                            // throws NumberFormatException, which the catch below handles.
                            intent.putExtra("EXTRA_ALBUM_ID", Long.parseLong(items.get(getAdapterPosition() - 1).value));
                            intent.putExtra("EXTRA_ALBUM_NAME", items.get(getAdapterPosition() - 1).title);
                            intent.putExtra("EXTRA_ALBUM_ARTIST", items.get(getAdapterPosition() - 1).artist);
                            intent.putExtra("EXTRA_IMAGE_URI", items.get(getAdapterPosition() - 1).imageUri);
                            ((SSmusicActivity) context).handleIntent(intent);
                        } else {
                            intent.putExtra("TITLE_FRAGMENT", items.get(getAdapterPosition() - 1).title);
                            intent.putExtra("CALL_FROM_CLASS", items.get(getAdapterPosition() - 1).source);
                            intent.putExtra("ADAPTER_VALUE", items.get(getAdapterPosition() - 1).value);
                            ((SSmusicActivity) context).handleIntent(intent);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            try {
                editMode = true;

                if (selectedFlags[getAdapterPosition()] == 1) {
                    selectedCount--;
                    selectedFlags[getAdapterPosition()] = 0;
                } else {
                    selectedCount++;
                    selectedFlags[getAdapterPosition()] = 1;
                }

                Intent editItem = new Intent();
                editItem.setAction("ACTION_CLICK_ON_EDIT_MODE");
                editItem.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                if (!titleShown) {
                    titleShown = true;
                    editItem.putExtra("NEED_UPDATE_TITLE", true);
                }
                // The total includes the Favourites tile, matching the length of selectedFlags.
                editItem.putExtra("SUM_ITEM", items.size() + 1);
                context.sendBroadcast(editItem);
                HomeAdapter.this.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    @Override
    public int getItemCount() {
        // There is always at least one cell, the Favourites tile, even before any items are set.
        return (items != null) ? (1 + items.size()) : 1;
    }


}
