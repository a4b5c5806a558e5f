package com.welvirel.tl.ss.music.launcherActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;

import b.m.a.d_2;
import b.m.a.i;
import b.m.a.m;

import com.welvirel.tl.ss.main.favorite.FavoriteFragment;
import com.welvirel.tl.ss.music.R;
import com.welvirel.music.album.AlbumFragment;
import com.welvirel.tl.ss.music.adapter.ArtistFragment;
import com.welvirel.tl.ss.music.edge.setting.SettingFragment;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.genres.GenresFragment;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.track.TrackFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One page per title. Each title's fragment is chosen by a case-insensitive match against string
 * resources.
 */
public class LauncherPagerAdapter extends m {

    private ArrayList<d_2> fragments;
    private i fragmentManager;
    private Map<Integer, String> fragmentTags;
    private String[] titles;

    @SuppressLint("UseSparseArrays")
    public LauncherPagerAdapter(i fragmentManager, String[] titles, Context context) {
        super(fragmentManager);
        this.titles = titles;
        fragments = new ArrayList<>();
        this.fragmentManager = fragmentManager;
        fragmentTags = new HashMap<>();
        // Each title must match a branch, or no fragment is added for it. fragments then no longer
        // lines up with titles, which d() counts and t() indexes by. The first matching branch
        // wins.
        for (String title : this.titles) {
            if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_alb))) {
                fragments.add(new AlbumFragment()); // fragment album
            } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_artist))) {
                fragments.add(new ArtistFragment()); //fragment artist
            } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_playlist))) {
                fragments.add(new PlaylistFragment()); //fragment playlist
            } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_track))) {
                fragments.add(new TrackFragment());//fragment track play
            } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_genres))) {
                fragments.add(new GenresFragment()); //fragment genres
            } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_setting))) {
                fragments.add(new SettingFragment()); //fragment setting
            } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_folder))) {
                fragments.add(new FolderFragment());
            } else if (title.equalsIgnoreCase("FAVOURITES")) {
                fragments.add(new FavoriteFragment()); //fragment favourites
            }
        }
    }

    @Override
    public int d() {
        // The count comes from titles, not from fragments.
        return titles.length;
    }

    @Override
    public CharSequence f(int position) {
        return titles[position];
    }

    @Override
    public Object h(ViewGroup container, int position) {
        // Records the I() tag of each instantiated page by position, for getFragmentByPosition.
        Object obj = super.h(container, position);
        if (obj instanceof d_2) {
            String tag = ((d_2) obj).I();
            fragmentTags.put(position, tag);
        }
        return obj;
    }

    @Override
    public d_2 t(int position) {
        return fragments.get(position);
    }

    public d_2 getFragmentByPosition(int position) {
        // The result is null until h() has run for this position. After that, the fragment is
        // found by tag through fragmentManager rather than taken from the fragments list.
        String tag = fragmentTags.get(position);
        if (tag == null) {
            return null;
        }
        return fragmentManager.c(tag);
    }
}
