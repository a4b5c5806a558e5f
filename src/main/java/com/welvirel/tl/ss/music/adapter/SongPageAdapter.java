/*
 * Lists artists under one header row, and in an edit mode lets the user pick several of them and
 * then play, share or add all their songs. Position 0 is always the header, so row n shows
 * items[n-1] and its pick flag in selected[n-1]. That int array is sized by setItems and cleared
 * by exitEditMode, so setItems must run before any selection. Long press or enterEditMode turns on
 * edit mode, and taps then toggle flags and broadcast the picked count. Each bulk action queries
 * the songs of every picked artist, acts on them and broadcasts ACTION_STOP_EDITMODE. Outside edit
 * mode a tap opens the artist's detail screen through SSmusicActivity.handleIntent.
 */
package com.welvirel.tl.ss.music.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.AddOptionData;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.LabelProvider;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SongPageAdapter extends RecyclerView.Adapter<SongPageAdapter.BaseHolder> implements LabelProvider {
    /**
     * Sent as CALL_FROM_CLASS when an artist's detail screen is opened.
     */
    public static String ARTIST_SOURCE = "FROM_ARTIST";
    /**
     * onBindViewHolder switches on the literals 0 and 1, which must stay equal to these two codes.
     */
    private int TYPE_HEADER = 0;
    private int TYPE_ITEM = 1;
    private ArrayList<Artist> items;
    private ArtistFragment fragment;
    private Context context;
    private Common app;
    /**
     * One flag per artist: 1 means picked, 0 means not, and the index is the adapter position
     * minus one.
     */
    private int[] selected;
    boolean editMode = false;
    /**
     * Makes only the first long press after exitEditMode add NEED_UPDATE_TITLE to its broadcast.
     */
    boolean titleSent = false;
    /**
     * Kept up to date by each toggle, by selectAll and by the resets, rather than counted from the
     * array.
     */
    int selectedCount = 0;
    /**
     * A shared buffer that each bulk action clears and refills.
     */
    ArrayList<Song> selectedSongs = new ArrayList<>();

    public SongPageAdapter(ArtistFragment fragment) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        app = (Common) fragment.getContext().getApplicationContext();
    }

    public void openAddOptions() {
        // The local list is the same object as the field, because collectSelectedSongs returns the
        // field.
        ArrayList<Song> selectedSongs = collectSelectedSongs();
        Intent broad = new Intent();
        // The stop broadcast goes out only after the songs are collected, and it is sent even when
        // nothing was picked.
        broad.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(broad);
        // The add-options screen opens only if the picked artists have at least one song between
        // them.
        if (selectedSongs != null && selectedSongs.size() > 0) {
            Intent intent = new Intent(context, AddOptionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The intent goes to the hosting SSmusicActivity's handleIntent rather than to
            // startActivity, so the context must be that activity.
            intent.putExtra("BOTTOM_ADD_DATA", new AddOptionData(selectedSongs));
            ((SSmusicActivity) context).handleIntent(intent);
        }

    }

    ArrayList<Song> collectSelectedSongs() {
        selectedSongs.clear();
        // Songs are added in list order; for example, with selected = [1,0,1] the list holds all
        // of artist 0's songs and then all of artist 2's.
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == 1) {
                selectedSongs.addAll(MediaStoreQueries.querySongs("ARTIST", String.valueOf(items.get(i).id)));
            }
        }
        return selectedSongs;
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int pos) {
        // Position 0 is the header, so items are offset by one
        int modPos = pos - 1;
        switch (getItemViewType(pos)) {
            case 0:
                HeaderHolder mHeaderHolder = (HeaderHolder) holder;
                // In edit mode the header shows floatView and fades to 30% opacity.
                if (editMode) {
                    mHeaderHolder.floatView.setVisibility(View.VISIBLE);
                    mHeaderHolder.headerLayout.setAlpha(0.3f);
                } else {
                    mHeaderHolder.floatView.setVisibility(View.GONE);
                    mHeaderHolder.headerLayout.setAlpha(1f);
                }
                break;
            case 1:
                // Cast holder to ItemHolder and set data
                final ItemHolder holderItem = (ItemHolder) holder;
                if (editMode) {
                    holderItem.selectLayout.setVisibility(View.VISIBLE);
                    // modPos maps this row to its flag, so adapter position 3 reads selected[2].
                    if (selected[modPos] == 1) {
                        holderItem.checkedIcon.setVisibility(View.VISIBLE);
                        holderItem.uncheckedIcon.setVisibility(View.GONE);
                    } else {
                        holderItem.uncheckedIcon.setVisibility(View.VISIBLE);
                        holderItem.checkedIcon.setVisibility(View.GONE);
                    }
                } else {
                    holderItem.selectLayout.setVisibility(View.GONE);
                }
                holderItem.titleText.setText(items.get(modPos).name);
                // Picasso loads the artwork asynchronously, and the icon is shown only if the load
                // succeeds; without a fragment it stays hidden.
                if (fragment != null) {
                    Picasso.get().load(items.get(modPos).artworkUri)
                            .into(holderItem.leftIcon, new Callback() {

                                @Override
                                public void onSuccess() {
                                    holderItem.leftIcon.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    holderItem.leftIcon.setVisibility(View.GONE);
                                }
                            });
                } else
                    holderItem.leftIcon.setVisibility(View.GONE);

                // Albums come first and then tracks: albumCount 3 and trackCount 12 give "3
                // <alb_count> | 12 <track_count>".
                String temp_track = items.get(modPos).trackCount + " " + context.getResources().getString(R.string.track_count);
                String temp_alb = items.get(modPos).albumCount + " " + context.getResources().getString(R.string.alb_count);
                holderItem.subText.setText(temp_alb + " | " + temp_track);
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // artistView is inflated on every call and is used for item rows and for any unknown view
        // type.
        View artistView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_song_page_pro, parent, false);
        // Any view type other than the two known ones also gets an item row.
        if (viewType == TYPE_ITEM)
            return new ItemHolder(artistView);
        else if (viewType == TYPE_HEADER) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_header, parent, false);
            return new HeaderHolder(headerView);
        }
        return new ItemHolder(artistView);
    }

    void playSelectedSongs() {
        // This gathers songs the same way as collectSelectedSongs.
        selectedSongs.clear();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == 1) {
                selectedSongs.addAll(MediaStoreQueries.querySongs("ARTIST", String.valueOf(items.get(i).id)));
            }
        }
        // Playback starts at the first song only if at least one song was found.
        if (selectedSongs != null && selectedSongs.size() > 0) {
            app.getPlaybackController().playSongAt(selectedSongs, 0);
        }
        Intent broad = new Intent();
        broad.setAction("ACTION_STOP_EDITMODE");
        // Edit mode is told to stop whether or not anything played.
        fragment.getContext().sendBroadcast(broad);
    }

    /**
     * This sets every flag and the count together, for example 5 artists give selectedCount 5; it
     * does not broadcast the new count.
     */
    void selectAll(boolean isChecked) {
        if (isChecked) {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = 1;
            }
            selectedCount = selected.length;
        } else {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = 0;
            }
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    void enterEditMode() {
        // Entering edit mode this way reports a count of 0 and the total, and leaves the flags and
        // titleSent as they are.
        editMode = true;
        Intent broad = new Intent();
        broad.setAction("ACTION_CLICK_ON_EDIT_MODE");
        broad.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        broad.putExtra("NEED_UPDATE_TITLE", true);
        broad.putExtra("SUM_ITEM", items.size());
        fragment.getContext().sendBroadcast(broad);
        notifyDataSetChanged();
    }

    void shareSelectedSongs() {
        selectedSongs.clear();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == 1) {
                selectedSongs.addAll(MediaStoreQueries.querySongs("ARTIST", String.valueOf(items.get(i).id)));
            }
        }
        if (selectedSongs != null && selectedSongs.size() > 0) {
            // The songs go to MusicUtils.shareSongs only if there is at least one.
            MusicUtils.shareSongs(fragment.getContext(), selectedSongs);
        }
        Intent broad = new Intent();
        broad.setAction("ACTION_STOP_EDITMODE");
        fragment.getContext().sendBroadcast(broad);

    }

    void exitEditMode() {
        editMode = false;
        titleSent = false;
        // A fresh array has all flags at 0; items must not be null here.
        selected = new int[items.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<Artist> items) {
        // A null list throws at size() and is caught, but items is already null by then and the
        // old selected array stays.
        try {
            this.items = items;
            selected = new int[items.size()];
            selectedCount = 0;
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getLabel(int position) {
        // Any failure, such as a bad index or an empty name, falls back to "-".
        try {
            return String.valueOf(items.get(position).name.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so the header shows even when there are no artists.
        return (items != null) ? items.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    class BaseHolder extends RecyclerView.ViewHolder {

        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    class HeaderHolder extends BaseHolder implements View.OnClickListener {
        RelativeLayout headerLayout;
        TextView playAllText, shuffleText;
        ImageView sortButton;
        View floatView;

        public HeaderHolder(View v) {
            super(v);
            headerLayout = v.findViewById(R.id.header);
            sortButton = v.findViewById(R.id.sort_song);
            playAllText = v.findViewById(R.id.song_playall);
            // Play-all and shuffle are hidden, and the sort button is the only control that gets a
            // listener.
            playAllText.setVisibility(View.GONE);
            shuffleText = v.findViewById(R.id.song_shuffall);
            shuffleText.setVisibility(View.GONE);
            floatView = v.findViewById(R.id.float_view);
            sortButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                int pos = getAdapterPosition();
                // A header that is no longer bound has no position, so the click is ignored.
                if (pos != RecyclerView.NO_POSITION) {
                    switch (v.getId()) {
                        case R.id.sort_song:
                            // The fragment anchors its sort menu to the tapped button.
                            fragment.showSortMenu(v);
                            break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class ItemHolder extends BaseHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView titleText;
        private ImageView leftIcon, checkedIcon, uncheckedIcon;
        private RelativeLayout selectLayout;
        private TextView subText;

        public ItemHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.listViewTitleText);
            subText = v.findViewById(R.id.listViewSubText);
            leftIcon = v.findViewById(R.id.listViewLeftIcon);
            checkedIcon = v.findViewById(R.id.has_choose);
            uncheckedIcon = v.findViewById(R.id.has_not_choose);
            selectLayout = v.findViewById(R.id.select_song);
            v.setOnLongClickListener(this);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (editMode) {
                // A tap before the list is laid out again has no position yet.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Position 4 toggles selected[3]; the count moves by one in the same direction as
                // the flag.
                if (selected[getAdapterPosition() - 1] == 1) {
                    selectedCount--;
                    selected[getAdapterPosition() - 1] = 0;
                } else {
                    selectedCount++;
                    selected[getAdapterPosition() - 1] = 1;
                }
                Intent broad = new Intent();
                broad.setAction("ACTION_CLICK_ON_EDIT_MODE");
                // This carries only the new count; the total and the title flag are sent on
                // entering edit mode.
                broad.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                fragment.getContext().sendBroadcast(broad);
                // A full rebind refreshes the check icons on every visible row.
                notifyDataSetChanged();
            } else {
                try {
                    if (fragment != null) {
                        // The detail screen gets the artist's name, source tag, id, artwork URI
                        // and a count line in the same format as the row.
                        Intent intent = new Intent(fragment.getContext(), ActivityCommon.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("TITLE_FRAGMENT", items.get(getAdapterPosition() - 1).name);
                        intent.putExtra("CALL_FROM_CLASS", ARTIST_SOURCE);
                        intent.putExtra("ADAPTER_VALUE", String.valueOf(items.get(getAdapterPosition() - 1).id));
                        intent.putExtra("FAV_IMG_URI", items.get(getAdapterPosition() - 1).artworkUri);
                        String temp_track = items.get(getAdapterPosition() - 1).trackCount + " " + context.getResources().getString(R.string.track_count);
                        String temp_alb = items.get(getAdapterPosition() - 1).albumCount + " " + context.getResources().getString(R.string.alb_count);
                        intent.putExtra("FAV_NUM_TRACK", temp_alb + " | " + temp_track);
                        ((SSmusicActivity) fragment.getContext()).handleIntent(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            try {
                // A long press both turns on edit mode and toggles the pressed row, so the first
                // press leaves that row picked.
                editMode = true;
                if (selected[getAdapterPosition() - 1] == 1) {
                    selectedCount--;
                    selected[getAdapterPosition() - 1] = 0;
                } else {
                    selectedCount++;
                    selected[getAdapterPosition() - 1] = 1;
                }
                Intent broad = new Intent();
                broad.setAction("ACTION_CLICK_ON_EDIT_MODE");
                broad.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                // titleSent stays true until exitEditMode, so later long presses omit the title
                // flag.
                if (!titleSent) {
                    titleSent = true;
                    broad.putExtra("NEED_UPDATE_TITLE", true);
                }
                broad.putExtra("SUM_ITEM", items.size());
                fragment.getContext().sendBroadcast(broad);
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true consumes the long press, so no plain click follows it.
            return true;
        }
    }
}
