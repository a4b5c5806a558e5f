/*
 * Shows one artist's music on two swipeable pages with tabs. The first page lists the artist's
 * songs, loaded by a song-loading task into a list adapter. The second page shows the artist's
 * albums in a grid, filled by a media-store query. onCreateView reads the artist name from the
 * arguments, builds the pager and links the tab strip to it. The inner pager adapter builds a page
 * only when the pager asks for it, through loadListPage or loadGridPage. While the fragment is
 * started, a receiver listens for now-playing and edit-mode broadcasts and redraws the song list
 * when playback changes.
 */
package com.welvirel.tl.ss.main.artist;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welvirel.tl.ss.main.songloader.SongLoadTask;
import com.welvirel.tl.ss.main.songs.SongListAdapter;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;

public class ArtistFragment extends Fragment {

    private String artistName;
    View rootView;
    RelativeLayout listPage, gridPage;
    ViewPager pager;

    private RecyclerView listRecycler, gridRecycler;
    private SongListAdapter listAdapter;
    private ArtistGridAdapter gridAdapter;

    /**
     * Used when the framework recreates the fragment. The artist name then comes only from the
     * arguments that were saved with it.
     */
    public ArtistFragment() {
    }

    @SuppressLint("ValidFragment")
    public ArtistFragment(String artistName) {
        // The name is the sole filter for both page loads; the arguments keep it for a recreated
        // fragment.
        this.artistName = artistName;
        Bundle args = new Bundle();
        args.putString("ARTIST_NAME", artistName);
        setArguments(args);
    }

    /**
     * Builds the track page. View.inflate with a non-null root attaches the page layout to that
     * root and returns the root, so listPage is the pager cell passed in, which instantiateItem
     * then adds to the container.
     */
    private void loadListPage(RelativeLayout layout) {
        this.listPage = (RelativeLayout) RelativeLayout.inflate(getContext(), R.layout.artist_page1, layout);
        listRecycler = listPage.findViewById(R.id.recyclerViewArtist);
        listRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        listAdapter = new SongListAdapter(getContext());
        listRecycler.setAdapter(listAdapter);
        // Songs are filtered by the ARTIST key and the name that onCreateView read from the
        // arguments.
        new SongLoadTask(listAdapter, "ARTIST", artistName).execute();
    }

    /**
     * Builds the album page the same way as loadListPage. The column count here must match the one
     * ArtistGridAdapter uses to size its cells.
     */
    private void loadGridPage(RelativeLayout layout) {
        this.gridPage = (RelativeLayout) RelativeLayout.inflate(getContext(), R.layout.artist_page2, layout);
        gridRecycler = gridPage.findViewById(R.id.recyclerViewArtist);
        gridRecycler.setLayoutManager(new GridLayoutManager(getContext(), Common.getGridColumnCount()));
        gridAdapter = new ArtistGridAdapter(this);
        gridRecycler.setAdapter(gridAdapter);
        // The album query returns its list directly, so the grid is filled before this method
        // returns. setItems needs the list to be non-null.
        gridAdapter.setItems(MediaStoreQueries.queryAlbums("ARTIST", artistName));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Precondition: the arguments must carry ARTIST_NAME. The one-argument constructor puts it
        // there.
        artistName = getArguments().getString("ARTIST_NAME");
        rootView = inflater.inflate(R.layout.fragment_artist_ss, container, false);
        pager = rootView.findViewById(R.id.artist_vp);
        // The pager adapter inflates its cells with the application context, not the fragment's
        // context.
        ArtistFragment.ArtistPagerAdapter pagerAdapter = new ArtistFragment.ArtistPagerAdapter(getContext().getApplicationContext());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        TabLayout tab = rootView.findViewById(R.id.sliding_tabs);
        // The tab labels come from the adapter's getPageTitle: the track title for page 0 and the
        // album title for page 1.
        tab.setupWithViewPager(pager);
        return rootView;
    }

    /**
     * Exactly two fixed pages. Each page's view is both the page key and the view added to the
     * pager.
     */
    class ArtistPagerAdapter extends PagerAdapter {

        private Context context;

        ArtistPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.service_pager, container, false);
            // Position 0 is the track list. Because getCount returns 2, every other position is
            // page 1, the album grid.
            if (position == 0) {
                loadListPage(layout);
                container.addView(listPage);
                return listPage;
            }
            loadGridPage(layout);
            container.addView(gridPage);
            return gridPage;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view that instantiateItem returned, so removing it undoes the addView
            // made there.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0)
                return context.getString(R.string.title_track);
            return context.getString(R.string.title_alb);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity is enough because instantiateItem returns the page view itself as the key.
            return view == object;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The three actions match the broadcasts sent by the grid adapters and the music service:
        // the now-playing update, an edit-mode selection, and the end of edit mode.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        filter.addAction("ACTION_STOP_EDITMODE");
        // Registered here and unregistered in onStop. The two calls have to stay paired, or
        // unregisterReceiver throws for a receiver it does not know.
        getContext().registerReceiver(editModeReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        getContext().unregisterReceiver(editModeReceiver);
    }

    BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared without regard to case. Stop is ignored first, then the click
            // action is matched, and anything else that passed the filter is treated as the
            // now-playing update.
            if (!intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                    if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {

                    }
                    if (intent.hasExtra("NEED_UPDATE_TITLE")) {

                    }
                    if (intent.hasExtra("SUM_ITEM")) {

                    }

                } else {
                    // music playback updated
                    if (intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                    }
                    // Only the now-playing update reaches here. listAdapter is assigned in
                    // loadListPage, once page 0 has been instantiated.
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
