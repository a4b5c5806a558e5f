/*
 * Shows a list of albums as a grid of cards, each with a title, the artist and a cover loaded
 * through Picasso. Each card is sized from the screen width and the column count. A tap opens the
 * album screen with the album's id, names, cover URI and transition name. In edit mode a tap
 * instead toggles that position's flag in selected, updates selectedCount and broadcasts the new
 * count. setItems replaces the list and clears every selection. getLabel gives the first letter of
 * an album name. The owning fragment supplies the context used for sizing, broadcasts and
 * launching.
 */
package com.welvirel.tl.ss.main.artist;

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

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.query.LabelProvider;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.image.ImageUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ArtistGridAdapter extends RecyclerView.Adapter<ArtistGridAdapter.ArtistViewHolder> implements LabelProvider {

    private ArrayList<Album> items;
    private ArtistFragment fragment;

    /**
     * The fragment must be attached when view holders are created and clicked, because its context
     * is read at those times.
     */
    public ArtistGridAdapter(ArtistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public ArtistGridAdapter.ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_pro, parent, false);
        return new ArtistGridAdapter.ArtistViewHolder(v);
    }

    @Override
    public void onViewDetachedFromWindow(ArtistGridAdapter.ArtistViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    /**
     * selected is indexed by adapter position, so it must be as long as items. setItems keeps the
     * two lengths equal.
     */
    @Override
    public void onBindViewHolder(final ArtistGridAdapter.ArtistViewHolder holder, int position) {

        // selection icons: only shown in edit mode
        if (editMode == true) {
            if (selected[position] != 1) {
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

        //set UI info
        holder.titleText.setText(items.get(position).name);
        holder.subText.setText(items.get(position).artist);

        //set album art
        try {
            // On success the cover is shown. On failure it is hidden, so the card shows no image.
            // The catch covers exceptions thrown while building the URI or the request.
            Picasso.get()
                    .load(MusicUtils.getAlbumArtUri(items.get(position).id).toString())
                    .into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.image.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            holder.image.setVisibility(View.GONE);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setItems(ArrayList<Album> newItems) {

        this.items = newItems;
        // Every new list clears all selections. newItems must be non-null because its size is
        // read at once.
        selected = new int[items.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Returns the first character of the album name, so "Abbey Road" gives "A". An empty name or a
     * bad position throws, and "-" is returned instead.
     */
    @Override
    public String getLabel(int position) {
        try {
            char alpha = items.get(position).name.charAt(0);
            return String.valueOf(alpha);
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    /**
     * editMode controls both whether the check icons are drawn and what a tap does. In selected, 1
     * marks a chosen position and 0 one that is not chosen.
     */
    boolean editMode = false;
    int[] selected;
    int selectedCount = 0;

    class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView titleText;
        private TextView subText;
        private ImageView image;
        private CardView cardView;
        private ImageView checkIcon;
        private ImageView uncheckIcon;

        public ArtistViewHolder(View v) {
            super(v);

            int cellSize;
            // Uses the whole screen width, not the parent's width. For example, 1080 px with 3
            // columns gives 360 px. If 20 dp is 60 px, the card is 360 by 300.
            cellSize = Resources.getSystem().getDisplayMetrics().widthPixels / Common.getGridColumnCount();

            this.titleText = v.findViewById(R.id.gridViewTitleText);
            this.subText = v.findViewById(R.id.gridViewSubText);
            this.image = v.findViewById(R.id.gridViewImage);
            this.cardView = v.findViewById(R.id.gridViewImage1);
            this.checkIcon = v.findViewById(R.id.has_choose);
            this.uncheckIcon = v.findViewById(R.id.has_not_choose);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            params.width = cellSize;
            params.height = cellSize - ImageUtils.dpToPx(fragment.getContext(), 20.0F);
            this.cardView.setLayoutParams(params);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                if (editMode == true) {
                    // getAdapterPosition can be -1 when the holder is not bound. Indexing with it
                    // throws, and the catch below handles it.
                    if (selected[getAdapterPosition()] == 1) {
                        selectedCount--;
                        selected[getAdapterPosition()] = 0;
                    } else {
                        selectedCount++;
                        selected[getAdapterPosition()] = 1;
                    }
                    Intent selectIntent = new Intent();
                    selectIntent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                    selectIntent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                    fragment.getContext().sendBroadcast(selectIntent);
                    // A full rebind is used so that every check icon matches the flags again.
                    ArtistGridAdapter.this.notifyDataSetChanged();

                } else {
                    Intent intent = new Intent(fragment.getContext(), AlbumActivity.class);
                    intent.putExtra("EXTRA_ALBUM_ID", items.get(getAdapterPosition()).id);
                    intent.putExtra("EXTRA_ALBUM_NAME", items.get(getAdapterPosition()).name);
                    intent.putExtra("EXTRA_ALBUM_ARTIST", items.get(getAdapterPosition()).artist);
                    intent.putExtra("EXTRA_IMAGE_URI", MusicUtils.getAlbumArtUri(items.get(getAdapterPosition()).id).toString());
                    intent.putExtra("EXTRA_IMAGE_TRANSITION_NAME", ViewCompat.getTransitionName(cardView));
                    // Launching goes through the host's launchIntent. That cast needs the
                    // fragment's context to be an ActivityCommon; otherwise the catch below
                    // handles the exception.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((ActivityCommon) fragment.getContext()).launchIntent(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            //un-used

            return true;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the grid shows nothing until setItems is called.
        return (items == null) ? 0 : items.size();
    }
}
