/*
 * Shows one album from values passed in the launching intent: the art, name and artist, a
 * favourite heart and the album's songs. The favourite is matched and saved as a HomeItem keyed by
 * this class's simple name and the album id as text. The check on opening compares against that
 * same pair. Songs arrive through SongLoadTask, which fills the SongListAdapter after the list has
 * been set up.
 */
package com.welvirel.music.album;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.welvirel.tl.ss.main.favorite.HomeItem;
import com.welvirel.tl.ss.main.songloader.SongLoadTask;
import com.welvirel.tl.ss.main.songs.SongListAdapter;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.database.PlaylistManager;

/**
 * One album: its art, name and artist over its songs.
 */
public class AlbumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        // A missing id gives 0, which is then used both for the favourite key and for the song
        // query.
        long albumId = getIntent().getLongExtra("EXTRA_ALBUM_ID", 0);
        String name = getIntent().getStringExtra("EXTRA_ALBUM_NAME");
        String artist = getIntent().getStringExtra("EXTRA_ALBUM_ARTIST");
        String imageUri = getIntent().getStringExtra("EXTRA_IMAGE_URI");

        ImageView art = findViewById(R.id.album_art);
        // Gives the art the transition name the caller passed, so a shared-element transition can
        // pair it with the view it started from.
        ViewCompat.setTransitionName(art, getIntent().getStringExtra("EXTRA_IMAGE_TRANSITION_NAME"));
        Picasso.get().load(imageUri).into(art);
        ((TextView) findViewById(R.id.album_name)).setText(name);
        ((TextView) findViewById(R.id.album_artist)).setText(artist);
        findViewById(R.id.album_back).setOnClickListener(v -> onBackPressed());

        ImageView favorite = findViewById(R.id.album_favorite);
        // Any saved favourite with this source and this album id marks the heart. The loop goes on
        // through the whole list, so duplicates change nothing.
        for (HomeItem item : PlaylistManager.getInstance(this).getFavoriteItems()) {
            if (item.source.equals(AlbumActivity.class.getSimpleName()) && item.value.equals(String.valueOf(albumId)))
                favorite.setImageResource(R.drawable.no_love);
        }
        favorite.setOnClickListener(v -> {
            HomeItem item = new HomeItem();
            item.source = AlbumActivity.class.getSimpleName();
            item.type = getString(R.string.album);
            item.value = String.valueOf(albumId);
            item.title = name;
            item.subtitle = artist;
            item.artist = artist;
            item.imageUri = imageUri;
            PlaylistManager.getInstance(this).save(item);
            favorite.setImageResource(R.drawable.no_love);
        });

        RecyclerView songs = findViewById(R.id.album_songs);
        songs.setLayoutManager(new LinearLayoutManager(this));
        SongListAdapter adapter = new SongListAdapter(this);
        songs.setAdapter(adapter);
        // Passes the source kind and the album id as text. The task fills the adapter that is
        // already attached to the list above.
        new SongLoadTask(adapter, "ALBUMS", String.valueOf(albumId)).execute();
    }
}
