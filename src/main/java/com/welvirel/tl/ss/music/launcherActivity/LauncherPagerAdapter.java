package com.welvirel.tl.ss.music.launcherActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welvirel.tl.ss.main.favorite.FavoriteFragment;
import com.welvirel.tl.ss.music.R;
import com.welvirel.music.album.AlbumFragment;
import com.welvirel.tl.ss.music.adapter.ArtistFragment;
import com.welvirel.tl.ss.music.edge.setting.EdgeSettingFragment;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.genre.GenreFragment;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.songlist.SongListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One page per title. Each title's fragment is chosen by a case-insensitive match against string
 * resources.
 */
public class LauncherPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;
    private FragmentManager fragmentManager;
    private Map<Integer, String> fragmentTags;
    private String[] titles;

    @SuppressLint("UseSparseArrays")
    public LauncherPagerAdapter(FragmentManager fragmentManager, String[] titles, Context context) {
        super(fragmentManager);
        this.titles = titles;
        fragments = new ArrayList<>();
        this.fragmentManager = fragmentManager;
        fragmentTags = new HashMap<>();
        // Each title must match a branch, or no fragment is added for it. fragments then no longer
        // lines up with titles, which getCount() counts and getItem() indexes by. The first matching branch
        // wins.
        for (String title : this.titles) {
            if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_alb))) {
                fragments.add(new AlbumFragment()); // fragment album
            } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_artist))) {
                fragments.add(new ArtistFragment()); //fragment artist
            } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_playlist))) {
                fragments.add(new PlaylistFragment()); //fragment playlist
            } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_track))) {
                fragments.add(new SongListFragment());//fragment track play
            } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_genres))) {
                fragments.add(new GenreFragment()); //fragment genres
            } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_setting))) {
                fragments.add(new EdgeSettingFragment()); //fragment setting
            } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.title_folder))) {
                fragments.add(new FolderFragment());
            } else if (title.equalsIgnoreCase("FAVOURITES")) {
                fragments.add(new FavoriteFragment()); //fragment favourites
            }
        }
    }

    @Override
    public int getCount() {
        // The count comes from titles, not from fragments.
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Records the getTag() tag of each instantiated page by position, for getFragmentByPosition.
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment) {
            String tag = ((Fragment) item).getTag();
            fragmentTags.put(position, tag);
        }
        return item;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public Fragment getFragmentByPosition(int position) {
        // The result is null until instantiateItem() has run for this position. After that, the fragment is
        // found by tag through fragmentManager rather than taken from the fragments list.
        String tag = fragmentTags.get(position);
        if (tag == null) {
            return null;
        }
        return fragmentManager.findFragmentByTag(tag);
    }
}
