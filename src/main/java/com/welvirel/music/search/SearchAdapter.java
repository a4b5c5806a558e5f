/*
 * Displays one mixed list of search results in a RecyclerView, where each element is a Song,
 * Album, Artist, Genre or a String used as a section header. getItemViewType derives a type code
 * from each element's runtime class, onCreateViewHolder inflates the matching layout and holder
 * for that code, and onBindViewHolder fills it from the same element. The list is shared by all
 * holders: setItems replaces it, and every click handler reads its element back from it by adapter
 * position. Tapping a song starts playback of that song alone, while albums, artists and genres
 * open a new activity with identifying extras.
 */
package com.welvirel.music.search;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.adapter.SongPageAdapter;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.bar.MusicVisualizer;
import com.welvirel.tl.ss.music.genre.GenreAdapter;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Genre;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.image.ImageUtils;
import com.welvirel.tl.ss.music.query.FontCache;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.BaseViewHolder> {

    /**
     * Raw list of mixed element types whose order is the display order; each element's class must
     * match the holder cast used for its position. It stays null until setItems is called, and
     * getItemCount reports 0 in that case.
     */
    private List items;
    private Context context;
    /**
     * Obtained by casting the application context, so the app's Application object must be a
     * Common or the constructor throws ClassCastException.
     */
    private Common common;
	private SearchActivity activity;

    public SearchAdapter(SearchActivity activity) {
		// Activities are started from this application context rather than from the activity.
		// Android requires FLAG_ACTIVITY_NEW_TASK for that, which is why every intent below sets
		// it.
		this.context = activity.getApplicationContext();
		common = (Common) activity.getApplicationContext();
		this.activity = activity;
    }

	
	/**
	 * Grid cell for a genre whose card is sized from the screen width and the column count.
	 */
	class GenreViewHolder extends BaseViewHolder implements View.OnClickListener {
        private TextView titleText;
        private TextView subtitleText;
        private ImageView imageView;

        public GenreViewHolder(View itemView) {
            super(itemView);
            DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
			// Integer division of the full screen width by the column count. For example, 1080 px
			// over 3 columns gives 360 px wide, and at density 3 the height is 360 - 60 = 300 px.
			int imageLength = (display.widthPixels / Common.getGridColumnCount()) ;
            titleText = itemView.findViewById(R.id.gridViewTitleText);
            subtitleText = itemView.findViewById(R.id.gridViewSubText);
            imageView = itemView.findViewById(R.id.gridViewImage);
			ImageView hasChoose = itemView.findViewById(R.id.has_choose);
			ImageView hasNotChoose = itemView.findViewById(R.id.has_not_choose);

			CardView cardView =	itemView.findViewById(R.id.gridViewImage1);

			RelativeLayout.LayoutParams layoutParams =
				(RelativeLayout.LayoutParams)cardView.getLayoutParams();
			layoutParams.width = imageLength;
			layoutParams.height = imageLength-ImageUtils.dpToPx(context, 20.0F);
			cardView.setLayoutParams(layoutParams);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reads the tapped element from the shared list at the holder's current position.
            Genre genre = ((Genre) items.get(getAdapterPosition()));
			Intent intent = new Intent(context, ActivityCommon.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("TITLE_FRAGMENT", genre.name);
			// The source constant tells ActivityCommon which kind of listing to show, and the
			// genre id is passed as a String.
			intent.putExtra("CALL_FROM_CLASS", GenreAdapter.callSource);
			intent.putExtra("ADAPTER_VALUE", String.valueOf(genre.id));
			context.startActivity(intent);
        }
    }

    class AlbumViewHolder extends BaseViewHolder implements View.OnClickListener {
        private TextView titleText;
        private TextView subtitleText;
        private ImageView imageView;
		private CardView cardView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
			int imageLength = (display.widthPixels / Common.getGridColumnCount());
            titleText = itemView.findViewById(R.id.gridViewTitleText);
            subtitleText = itemView.findViewById(R.id.gridViewSubText);
            imageView = itemView.findViewById(R.id.gridViewImage);
			cardView =	itemView.findViewById(R.id.gridViewImage1);
			ImageView hasChoose = itemView.findViewById(R.id.has_choose);
			ImageView hasNotChoose = itemView.findViewById(R.id.has_not_choose);

			RelativeLayout.LayoutParams layoutParams =
				(RelativeLayout.LayoutParams)cardView.getLayoutParams();
			layoutParams.width = imageLength;
			layoutParams.height = imageLength-ImageUtils.dpToPx(context, 20.0F);
			cardView.setLayoutParams(layoutParams);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes id, name and artist, plus an album-art URI built from the album id, so
            // AlbumActivity can show the album.
            Album album = (Album) items.get(getAdapterPosition());
            Intent intent = new Intent(context, AlbumActivity.class);
            intent.putExtra("EXTRA_ALBUM_ID", album.id);
            intent.putExtra("EXTRA_ALBUM_NAME", album.name);
            intent.putExtra("EXTRA_ALBUM_ARTIST", album.artist);
            intent.putExtra("EXTRA_IMAGE_URI", MusicUtils.getAlbumArtUri(album.id).toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * List row for an artist; it inflates the same layout as song rows.
     */
    class ArtistViewHolder extends BaseViewHolder implements View.OnClickListener {
        private TextView titleText;
        private TextView subtitleText;
        private ImageView iconView;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.listViewTitleText);
            subtitleText = itemView.findViewById(R.id.listViewSubText);
            iconView = itemView.findViewById(R.id.listViewLeftIcon);

			ImageView hasChoose = itemView.findViewById(R.id.has_choose);
			ImageView hasNotChoose = itemView.findViewById(R.id.has_not_choose);

			RelativeLayout leftLayout = itemView.findViewById(R.id.select_song);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Artist artist = ((Artist) items.get(getAdapterPosition()));
			Intent intent = new Intent(context, ActivityCommon.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("TITLE_FRAGMENT", artist.name);
			// Uses the artist source constant from SongPageAdapter, so ActivityCommon treats
			// ADAPTER_VALUE as an artist id.
			intent.putExtra("CALL_FROM_CLASS", SongPageAdapter.ARTIST_SOURCE);
			intent.putExtra("ADAPTER_VALUE", String.valueOf(artist.id));
			context.startActivity(intent);
        }
    }

    /**
     * Common supertype that lets one adapter generic cover every holder kind. onBindViewHolder
     * downcasts it by view type.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    class HeaderViewHolder extends BaseViewHolder {
        public TextView headerText;

        public HeaderViewHolder(View headerView) {
            super(headerView);
            headerText = headerView.findViewById(R.id.section_header);
			// The header font is fetched through FontCache each time a header holder is created.
			headerText.setTypeface(FontCache.getTypeface(activity.getApplicationContext(), "Futura-Bold-Font"));
        }
    }

    class SongViewHolder extends BaseViewHolder implements View.OnClickListener {
        private TextView titleText;
        private TextView subtitleText;
        private ImageView iconView;
		private ImageView defaultImage;

        public SongViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.listViewTitleText);
            subtitleText = itemView.findViewById(R.id.listViewSubText);
            iconView = itemView.findViewById(R.id.listViewLeftIcon);
			defaultImage = itemView.findViewById(R.id.image_song_default);
			// The default song image is made visible once at creation and never changed afterwards
			// in this adapter.
			defaultImage.setVisibility(View.VISIBLE);

			RelativeLayout leftLayout = itemView.findViewById(R.id.select_song);

			MusicVisualizer visualizer = itemView.findViewById(R.id.visualizer);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
			// Builds a one-element queue holding only the tapped song and starts it at index 0.
			// The surrounding search results are not queued.
			ArrayList<Song> songs = new ArrayList<Song>();
			songs.add((Song) items.get(getAdapterPosition()));
			common.getPlaybackController().playSongAt(songs, 0);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The type is recomputed from the element itself, so the cast in each case matches the
        // holder onCreateViewHolder built for that same code.
        switch (getItemViewType(position)) {
            case 0: {
                SongViewHolder songViewHolder = (SongViewHolder) holder;
                Song song = (Song) items.get(position);
                songViewHolder.titleText.setText(song.title);
                songViewHolder.subtitleText.setText(song.artist);
				// Song rows show the art of the song's album, looked up by albumId and loaded
				// asynchronously by Universal Image Loader.
				ImageLoader.getInstance().displayImage(MusicUtils.getAlbumArtUri(song.albumId).toString(), songViewHolder.iconView);
            }
            break;
            case 1: {
                AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
                Album album = (Album) items.get(position);
                albumViewHolder.titleText.setText(album.name);
                albumViewHolder.subtitleText.setText(album.artist);
                ImageLoader.getInstance().displayImage(MusicUtils.getAlbumArtUri(album.id).toString(), albumViewHolder.imageView);
            }
            break;
            case 2: {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.headerText.setText((String) items.get(position));
            }
            break;
            case 3: {
				final ArtistViewHolder  artistViewHolder = (ArtistViewHolder) holder;
                Artist artist = (Artist) items.get(position);
                artistViewHolder.titleText.setText(artist.name);
				// The icon is hidden when Picasso fails and shown again on success. Setting both
				// states matters because a recycled holder may still be hidden from an earlier
				// failed load.
				Picasso.get().load(artist.artworkUri).into(artistViewHolder.iconView, new Callback() {
						@Override
						public void onError(Exception e) {
							artistViewHolder.iconView.setVisibility(View.GONE);
						} @Override
						public void onSuccess() {
							artistViewHolder.iconView.setVisibility(View.VISIBLE);
						}
					});
                String trackSubtext, albumSubtext;
                // Builds plural-aware labels from the track and album counts, then shows the album
                // label first, joined to the track label with " | ".
                trackSubtext = MusicUtils.makeLabel(context, R.plurals.Ntracks, artist.trackCount);
                albumSubtext = MusicUtils.makeLabel(context.getApplicationContext(), R.plurals.Nalbums, artist.albumCount);
                artistViewHolder.subtitleText.setText(albumSubtext + " | " + trackSubtext);
            }
            break;
			case 4: {
				final GenreViewHolder  genreViewHolder = (GenreViewHolder) holder;
                Genre genre = (Genre) items.get(position);
				// Genres load art from their own artUri string instead of an album-art URI.
				ImageLoader.getInstance().displayImage(genre.artUri, genreViewHolder.imageView);
                genreViewHolder.titleText.setText(genre.name);
                // The subtitle counts albums in the genre, not tracks.
                genreViewHolder.subtitleText.setText(MusicUtils.makeLabel(activity.getApplicationContext(), R.plurals.Nalbums, genre.albumCount));
            }
			
        }
    } 

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each code from getItemViewType maps to one layout and holder, so the two methods'
        // numbering must stay in step. Artists reuse the song row layout.
        switch (viewType) {
		case 1:
				return new AlbumViewHolder(LayoutInflater.from
                                   (parent.getContext()).inflate(R.layout.grid_view_item_pro, parent, false));
            case 0:
                return new SongViewHolder(LayoutInflater.from
                                          (parent.getContext()).inflate(R.layout.list_view_item_song_page_pro, parent, false));
			case 2:
				return new HeaderViewHolder(LayoutInflater.from
                                            (parent.getContext()).inflate(R.layout.layout_header, parent, false));
			case 3:
				return new ArtistViewHolder(LayoutInflater.from
                                            (parent.getContext()).inflate(R.layout.list_view_item_song_page_pro, parent, false));
			case 4:
				return new GenreViewHolder(LayoutInflater.from
                                           (parent.getContext()).inflate(R.layout.grid_view_item_genre, parent, false));
			
        } 
        // Reached for code 5, the type given to elements of any unlisted class.
        return null;
    } 

    /**
     * Stores the caller's list reference as given and rebinds every row. Changes the caller later
     * makes to that list are not announced to the RecyclerView.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    // View type by item class: 0 song, 1 album, 2 section header, 3 artist, 4 genre
    @Override
    public int getItemViewType(int position) {
        // Each check calls items.get again, and the first matching class wins. Any element of
        // another class yields 5, which neither create nor bind handles with a holder.
        if(items.get(position) instanceof Song)
            return 0;
        else if(items.get(position) instanceof Album)
            return 1;
        else if(items.get(position) instanceof String)
            return 2;
        else if(items.get(position) instanceof Artist)
            return 3;
		else if(items.get(position) instanceof Genre)
			return 4;
        else
            return 5;
    }
}
