/*
 * Reads the Android media store into app-side lists and tables. scanArtists and scanGenres wipe
 * and refill ArtistTable and GenresTable in the app database, and call queryAlbums for each row to
 * pick cover art. querySongs, queryAlbums and their helpers turn media store cursors into Song and
 * Album lists, and drop songs in folders that Preferences marks "hide". Modes are the strings
 * ALBUMS, ARTIST, GENRES, PLAYLISTS and SONGS, matched case-insensitively; the selector is an id
 * in string form, and negative playlist ids name built-in lists. Every method is static, and
 * shared state lives in the Common singleton, its database helper and Preferences.
 */
package com.welvirel.tl.ss.music.query;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;

import com.google.gson.Gson;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.listener.LibraryProgressListener;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.model.Song;

import java.io.File;
import java.util.ArrayList;

// Static methods to query the media store database
public class MediaStoreQueries {

	/**
	 * Rebuilds ArtistTable from the media store. The service is told to refresh first, and default
	 * equaliser presets are seeded before the table is touched. An error inside the inner
	 * try rolls the table back and returns false, as does a failure in the preset step or in
	 * opening the transaction.
	 */
	public static Boolean scanArtists(LibraryProgressListener progressListener,Context context) {

		Common app = (Common)Common.getInstance().getApplicationContext();
		// The intent is sent before either try block, so the refresh request goes out whether or
		// not the rebuild that follows succeeds.
		Intent serviceIntent = new Intent(context, MainService.class);
		serviceIntent.setAction("UPDATE_LIST_DATA");
		context.startService(serviceIntent);
		try
		{
			// This runs before beginTransaction, so preset inserts are not part of the table
			// rollback; if it throws, the scan is skipped and the outer handler returns false.
			insertDefaultEqPresets(app);
			app.getDatabaseHelper().getWritableDatabase().beginTransaction();
			Cursor cursor = null;
			try
			{
			final String[] columns = {MediaStore.Audio.Artists._ID,
                    MediaStore.Audio.Artists.ARTIST,
                    MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
                    MediaStore.Audio.Artists.NUMBER_OF_ALBUMS};
			final String sortOrder = MediaStore.Audio.Artists.ARTIST_KEY;
		    cursor = Common.getInstance().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
		            columns, null, null, sortOrder);
			// The delete sits inside the transaction, so if any later insert throws,
			// endTransaction rolls it back and the previous artist rows survive.
			app.getDatabaseHelper().getWritableDatabase().delete("ArtistTable",null,null);
		    // A null or empty cursor leaves the table empty but still marks the transaction
		    // successful, so a device with no artists ends with an empty table and a true result.
		    if (cursor != null && cursor.moveToFirst()) {
		    	int i=0;
		        if(progressListener != null)
		        {
		        	progressListener.setMaxProgress(cursor.getCount());
		        }
		        // Cached thumbnails are looked up as files named by the bare artist id inside the
		        // artistThumbnails folder under the cache directory.
		        File cacheFile =  new File(Common.getInstance().getCacheDir(), "artistThumbnails");
		        String thumbnailDir = cacheFile.getAbsolutePath() + "/";
		        do {
		        	ContentValues cv=new ContentValues();
		        	cv.put("artistId", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
		        	cv.put("artistName", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)));
		        	cv.put("noOfTracksByArtist", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
		        	cv.put("noOfAlbumsByArtist",cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)));
		        	// The artist's albums only decide the art column; when there are none, the row
		        	// is inserted without artistAlbumArt.
		        	ArrayList<Album> albums = queryAlbums("ARTIST", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
		        	if(albums != null && albums.size() > 0)
		        	{
		        		// Prefer a cached artist thumbnail, fall back to the first album's art
		        		File thumb = new File(thumbnailDir + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
		        		cv.put("artistAlbumArt", thumb.exists() ? "file://" + thumb.getAbsolutePath() : MusicUtils.getAlbumArtUri(albums.get(0).id).toString());
		        	}
		        	app.getDatabaseHelper().getWritableDatabase().insert("ArtistTable", null, cv);
		            if(progressListener != null)
		            {
		            	// Post-increment reports 0 for the first row, so with 10 artists the
		            	// listener sees 0 through 9 against a maximum of 10.
		            	progressListener.setProgress(i++);
		            }
		        } while (cursor.moveToNext());
			}
			// Without this call, endTransaction discards everything since beginTransaction,
			// including the delete above.
			app.getDatabaseHelper().getWritableDatabase().setTransactionSuccessful();
			}
			catch (Exception e) {
				e.printStackTrace();
				DebugLog.log("CAUSE "+e.getCause());
				return false;
			}
			finally {
				if (cursor != null) cursor.close();
				// This runs on both the success and the error path, ending the transaction that
				// was begun after the cursor is closed.
				app.getDatabaseHelper().getWritableDatabase().endTransaction();
				// FIRST_LAUNCH is cleared even when the inner try failed, so shouldScanOnLaunch no
				// longer forces a scan for that reason on the next start.
				Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Rebuilds GenresTable from the media store, as scanArtists does ArtistTable.
	 */
	public static void scanGenres(Context context) {
		// No transaction wraps this delete and the inserts, so each statement commits on its own,
		// and rows written before an exception remain in the table.
		Cursor cursor = context.getContentResolver().query(Audio.Genres.EXTERNAL_CONTENT_URI,
				new String[] { Audio.Genres._ID, Audio.Genres.NAME }, null, null, null);
		Common.getInstance().getDatabaseHelper().getWritableDatabase().delete("GenresTable", null, null);
		while (cursor != null && cursor.moveToNext()) {
			// queryAlbums returns a list in every case, possibly empty, which is why albums.size()
			// below is read directly.
			ArrayList<Album> albums = queryAlbums("GENRES", cursor.getString(0));
			// Songs in the genre are counted by opening a cursor on the genre's member uri that
			// asks only for the _ID column.
			Cursor members = context.getContentResolver().query(Audio.Genres.Members.getContentUri("external", cursor.getLong(0)),
					new String[] { Audio.Genres.Members._ID }, null, null, null);
			ContentValues cv = new ContentValues();
			cv.put("genreId", cursor.getLong(0));
			cv.put("genreName", cursor.getString(1));
			cv.put("noOfAlbumsInGenre", albums.size());
			// A null members cursor counts as zero songs.
			cv.put("NO_OF_SONG_IN_GENRE", members == null ? 0 : members.getCount());
			if (!albums.isEmpty())
				cv.put("genreAlbumArt", MusicUtils.getAlbumArtUri(albums.get(0).id).toString());
			Common.getInstance().getDatabaseHelper().getWritableDatabase().insert("GenresTable", null, cv);
			if (members != null) members.close();
		}
		if (cursor != null) cursor.close();
	}

	/**
	 * Expects the columns in the order id, album, artist, album art, as queryAlbumCursor returns
	 * them. It closes the cursor, so the caller must not use it afterwards. A null or empty cursor
	 * yields an empty list.
	 */
	public static ArrayList<Album> toItemList(Cursor curr) {
		ArrayList<Album> items = new ArrayList<Album>();
		if (curr != null && curr.moveToFirst()) {
			do {
				items.add(new Album(curr.getLong(0), curr.getString(1), curr.getString(2),curr.getString(3)));
			} while (curr.moveToNext());
		}
		if (curr != null) curr.close();
		return items;
	}
	
	/**
	 * mode (case-insensitive) picks the query and selector is the album, artist, genre or playlist
	 * id, or "-1" for recently added. A non-numeric selector throws in parseLong and is caught, so
	 * the result is empty rather than an exception.
	 */
	public static ArrayList<Album> queryAlbums(String mode, String selector) {
		// The list is created outside the try so that, whatever fails below, the caller receives a
		// list and not null.
		ArrayList<Album> items = new ArrayList<Album>();
		try
		{
		String selection = null;
		String sortOrder = null;
		String[] selectionArgs = null;
		Uri uri = null;
		// ALBUMS selects one album by id, with the id bound as an argument instead of
		// concatenated.
		if (mode.equalsIgnoreCase("ALBUMS")) {
			selection = MediaStore.Audio.Albums._ID + "=?";
					selectionArgs = new String[] { selector };
			uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
				sortOrder = Media.ALBUM_KEY;
		} else if (mode.equalsIgnoreCase("ARTIST")) {
			// ARTIST reads the artist-albums uri, which already limits rows to that artist, so no
			// selection is set.
			uri = MediaStore.Audio.Artists.Albums.getContentUri("external", Long.parseLong(selector));
			sortOrder = Audio.Media.ALBUM_KEY;
		} else if (mode.equalsIgnoreCase("GENRES")) {
			uri = Audio.Albums.getContentUri("external");
				// The selection is a subquery over the provider's audio_meta and audio_genres_map
				// tables that gathers the album ids of songs mapped to the genre, so it depends on
				// those table and column names.
				selection = "album_info._id IN (" + "SELECT (audio_meta.album_id) album_id FROM audio_meta, "
							+ "audio_genres_map WHERE audio_genres_map.audio_id=audio_meta._id"
							+ " AND audio_genres_map.genre_id=?)";
				sortOrder = Audio.Media.ALBUM_KEY;
				selectionArgs = new String[] { String.valueOf(selector) };
		} else if (mode.equalsIgnoreCase("PLAYLISTS")) {
			if(selector.equalsIgnoreCase("-1"))
			{
				uri = Media.EXTERNAL_CONTENT_URI;
				// 60*60*24*7*18 = 10,886,400 seconds; the millisecond clock is divided by 1000
				// because DATE_ADDED is stored in seconds. This window is fixed, unlike
				// querySongs, which reads RECENTLY_ADDED_WEEKS.
				long date = (System.currentTimeMillis()/1000)-(60*60*24*7*18);   // 18 weeks
				selection = Media.DATE_ADDED + ">" + date;
				sortOrder = Audio.Media.DATE_ADDED + " DESC";
			}
			else
			{
				// Any other playlist id reads that playlist's member uri, with no selection or
				// sort.
				uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(selector));
			}
		}
		// This column order fixes the indexes 0 to 3 read in the loop below.
		String[] colns_albums = new String[] { MediaStore.Audio.Albums._ID,MediaStore.Audio.Albums.ALBUM,MediaStore.Audio.Albums.ARTIST,MediaStore.Audio.Albums.ALBUM_ART };
		Cursor cur = Common.getInstance().getContentResolver().query(uri,colns_albums, selection, selectionArgs,sortOrder);
		if (cur != null && cur.moveToFirst()) {
			do {
				items.add(new Album(cur.getLong(0), cur.getString(1), cur.getString(2),cur.getString(3)));
			} while (cur.moveToNext());
		}
		if (cur != null) cur.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Returns only the first member of the given playlist as a Song, or null when the playlist has
	 * no rows.
	 */
	public static Song getPlaylistSong(String selector) {
		Common app = Common.getInstance();
		final String[] columns = { Audio.Media._ID, Audio.Media.TITLE,
				Audio.Media.ARTIST, Audio.Media.DURATION, Audio.Media.DATA,
				Audio.Media.ALBUM, Audio.Media.ALBUM_ID,
				Audio.Media.TRACK,MediaStore.Audio.Media.ARTIST_ID };
		// Replacing the first column with AUDIO_ID makes the song id the track's media id and not
		// the playlist row id.
		columns[0] = Audio.Playlists.Members.AUDIO_ID;

		Uri audioUri = MediaStore.Audio.Playlists.Members.getContentUri(
				"external", Long.parseLong(selector));
		Cursor cur = Common.getInstance().getContentResolver()
				.query(audioUri, columns, null, null, null);
		// The id column is looked up by name because the first column was replaced above.
		int loc = cur.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);

		Song item = null;
		if (cur != null && cur.moveToFirst()) {
				item = new Song(cur.getLong(loc), cur.getString(cur
					.getColumnIndex(Audio.Media.TITLE)),
					cur.getString(cur.getColumnIndex(Audio.Media.ALBUM)),
					cur.getLong(cur.getColumnIndex(Audio.Media.ALBUM_ID)),
					cur.getString(cur.getColumnIndex(Audio.Media.ARTIST)),
					cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
					cur.getString(cur.getColumnIndex(Audio.Media.DATA)),
					cur.getInt(cur.getColumnIndex(Audio.Media.TRACK)),
					cur.getLong(cur.getColumnIndex(Audio.Media.DURATION)));
		}

		if (cur != null)
			cur.close();
		return item;
	}

	/**
	 * Returns the first genre id linked to the track, or an empty string when it has none; the id
	 * is parsed with Integer.parseInt, so a non-numeric id throws.
	 */
	public static String getGenreIdForAudio(String audioid)
	{
		final String[] columns = { Audio.Genres._ID };

		Uri audioUri = MediaStore.Audio.Genres.getContentUriForAudioId("external",Integer.parseInt(audioid));
		Cursor cur = Common.getInstance().getContentResolver().query(audioUri, columns, null, null, null);
		// This loop only logs every genre id of the track; the result is read afterwards by moving
		// back to the first row.
		if (cur.moveToFirst()) {
			do {
				DebugLog.log("I "+cur.getString(cur.getColumnIndex(Audio.Genres._ID)));
			} while (cur.moveToNext());
		}
		String genreId = "";
		if (cur != null && cur.getCount() >0 && cur.moveToFirst())
		{
			genreId = cur.getString(cur.getColumnIndex(Audio.Genres._ID));
		}
		if (cur != null) cur.close();
		return genreId;
	}

	/**
	 * Builds one media store query per mode and maps each row to a Song, skipping tracks in hidden
	 * folders. Most modes bind the selector as an argument, while GENRES and numbered PLAYLISTS
	 * put it into the uri.
	 */
	public static ArrayList<Song> querySongs(String mode, String selector) {
		Common app = Common.getInstance();
		final String[] columns = { Audio.Media._ID, Audio.Media.TITLE,
				Audio.Media.ARTIST, Audio.Media.DURATION, Audio.Media.DATA,
				Audio.Media.ALBUM, Audio.Media.ALBUM_ID,
				Audio.Media.TRACK,MediaStore.Audio.Media.ARTIST_ID };
		Uri audioUri = Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = null;
		String sortOrder = null;
		String[] selectionArgs = null;
		String id_string = Audio.Media._ID;

		// QUERYING FOR ALL THE SONGS OF A PARTICULAR ALBUM //
		if (mode.equalsIgnoreCase("ALBUMS")) {
			// IS_MUSIC=1 and a non-empty title keep only titled music entries; the album id is
			// bound as an argument.
			selection = Audio.Media.IS_MUSIC + "=1" + " AND "
					+ Audio.Media.TITLE + " != ''" + " AND " + Audio.Media.ALBUM_ID + "=?";
			selectionArgs = new String[] { selector };
			sortOrder = Audio.Media.TITLE_KEY;
		}
		// QUERYING FOR ALL THE SONGS OF A PARTICULAR ARTIST //
		else if (mode.equalsIgnoreCase("ARTIST")) {
			selection = Audio.Media.IS_MUSIC + "=1" + " AND "
					+ Audio.Media.TITLE + " != ''";
			selection = selection + " AND " + Audio.Media.ARTIST_ID + "=?";
			selectionArgs = new String[] { selector };
			sortOrder = Audio.Media.TITLE_KEY;
		}
		// QUERYING FOR ALL THE SONGS OF A PARTICULAR PLAYLIST //
		else if (mode.equalsIgnoreCase("PLAYLISTS")) {
				if(selector.equalsIgnoreCase("-1"))
				{
					// The number of weeks comes from preferences, with a default of 1; for
					// example, 4 weeks gives 2,419,200 seconds, so only tracks added in the last
					// 28 days match.
					long seconds = Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1) * 604800;  // 7 * 24 * 60 * 60 Weeks -> seconds
					long date = (System.currentTimeMillis()/1000) - seconds;
					selection = Media.DATE_ADDED + ">" + date + " AND " + Media.IS_MUSIC + "=1";
					audioUri = Media.EXTERNAL_CONTENT_URI;
					sortOrder = Audio.Media.DATE_ADDED + " DESC";
				}
				else if(selector.equalsIgnoreCase("-2"))
				{
					// Selectors -2, -3 and -4 are built-in lists from the app database. They are
					// returned as they are, so they skip the hidden-folder check below.
					return app.getDatabaseHelper().getFavoriteSongs();
				}
				else if(selector.equalsIgnoreCase("-3"))
				{
					return app.getDatabaseHelper().getTopTracks();
				}
				else if(selector.equalsIgnoreCase("-4"))
				{
					return app.getDatabaseHelper().getRecentSongs();
				}
				else
				{
					// Member rows carry the track's media id in AUDIO_ID; putting it first makes
					// the Song id the track id, not the member row id.
					columns[0] = Audio.Playlists.Members.AUDIO_ID;
					audioUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(selector));
				}
		}
		// QUERYING FOR ALL THE SONGS OF A PARTICULAR GENRE   //
		else if (mode.equalsIgnoreCase("GENRES")) {
			// Genre members get no selection, so every audio entry mapped to the genre is
			// included; the sort order is a preference that defaults to "title".
			audioUri = Audio.Genres.Members.getContentUri("external", Long.parseLong(selector));
			sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, "title");
		}
		// QUERYING FOR ALL THE SONGS OF STORAGE DEVICE      //
		else if (mode.equalsIgnoreCase("SONGS")) {
            selection = Audio.Media.IS_MUSIC + "=1" + " AND "
                    + Audio.Media.TITLE + " != ''";
            // The sort column and direction are concatenated, so the stored direction must start
            // with a space; the defaults give "title_key ASC".
            sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, "title_key") + Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
        }
		else {
			audioUri = null;
		}

		ArrayList<Song> items = new ArrayList<Song>();
		Cursor cur = Common.getInstance().getContentResolver()
				.query(audioUri, columns, selection, selectionArgs, sortOrder);
		// The id column defaults to _ID and is switched to AUDIO_ID below for numbered playlists;
		// the -1 list reads Media rows, which carry _ID.
		int loc = cur.getColumnIndex(id_string);
		if(!selector.equalsIgnoreCase("-1")) {

			if(mode.equalsIgnoreCase("PLAYLISTS"))
			{
				loc = cur.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
			}
		}
		if (cur != null && cur.moveToFirst()) {
			do {
				Song item = new Song(cur.getLong(loc), cur.getString(cur
							.getColumnIndex(Audio.Media.TITLE)),
							cur.getString(cur.getColumnIndex(Audio.Media.ALBUM)),
							cur.getLong(cur.getColumnIndex(Audio.Media.ALBUM_ID)),
							cur.getString(cur.getColumnIndex(Audio.Media.ARTIST)),
							cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
							cur.getString(cur.getColumnIndex(Audio.Media.DATA)),
							cur.getInt(cur.getColumnIndex(Audio.Media.TRACK)),
							cur.getLong(cur.getColumnIndex(Audio.Media.DURATION)));
				// Skip songs whose folder is marked as hidden
				String parent = new File(item.path).getParent();
				// A track is dropped only when its parent folder's status equals "hide", ignoring
				// case; any other status keeps it.
				String status = Preferences.getInstance().getFolderStatus(parent);
				if (!status.equalsIgnoreCase("hide")) {
					items.add(item);
				}
			} while (cur.moveToNext());
		}

		if (cur != null)
			cur.close();
		return items;
	}

	/**
	 * Returns false as soon as one matching track lies outside a hidden folder, and true
	 * otherwise, including when the query matches nothing. It builds the same ALBUMS, ARTIST and
	 * GENRES queries as querySongs.
	 */
	public static boolean allSongsHidden(String mode, String selector) {
		final String[] columns = { Audio.Media._ID, Audio.Media.TITLE,
				Audio.Media.ARTIST, Audio.Media.DURATION, Audio.Media.DATA,
				Audio.Media.ALBUM, Audio.Media.ALBUM_ID,
				Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST_ID };
		Uri audioUri = Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = null;
		String sortOrder = null;
		String[] selectionArgs = null;
		String id_string = Audio.Media._ID;

		// QUERYING FOR ALL THE SONGS OF A PARTICULAR ALBUM //
		if (mode.equalsIgnoreCase("ALBUMS")) {
			selection = Audio.Media.IS_MUSIC + "=1" + " AND "
					+ Audio.Media.TITLE + " != ''" + " AND " + Audio.Media.ALBUM_ID + "=?";
			selectionArgs = new String[] { selector };
			sortOrder = Audio.Media.TITLE_KEY;
		}
		// QUERYING FOR ALL THE SONGS OF A PARTICULAR ARTIST //
		else if (mode.equalsIgnoreCase("ARTIST")) {
			selection = Audio.Media.IS_MUSIC + "=1" + " AND "
					+ Audio.Media.TITLE + " != ''";
			selection = selection + " AND " + Audio.Media.ARTIST_ID + "=?";
			selectionArgs = new String[] { selector };
			sortOrder = Audio.Media.TITLE_KEY;
		}
		// QUERYING FOR ALL THE SONGS OF A PARTICULAR GENRE  //
		else if (mode.equalsIgnoreCase("GENRES")) {
			audioUri = Audio.Genres.Members.getContentUri("external", Long.parseLong(selector));
			sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, "title");
		}
		else {
			audioUri = null;
		}
		Cursor cur = Common.getInstance().getContentResolver().query(audioUri, columns, selection, selectionArgs, sortOrder);
		int loc = cur.getColumnIndex(id_string);

		if(!selector.equalsIgnoreCase("-1")) {

			if(mode.equalsIgnoreCase("PLAYLISTS"))
			{
				loc = cur.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
			}
		}
		Song item = null;
		if (cur != null && cur.moveToFirst()) {
			do {
				item = new Song(cur.getLong(loc), cur.getString(cur
							.getColumnIndex(Audio.Media.TITLE)),
							cur.getString(cur.getColumnIndex(Audio.Media.ALBUM)),
							cur.getLong(cur.getColumnIndex(Audio.Media.ALBUM_ID)),
							cur.getString(cur.getColumnIndex(Audio.Media.ARTIST)),
							cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
							cur.getString(cur.getColumnIndex(Audio.Media.DATA)),
							cur.getInt(cur.getColumnIndex(Audio.Media.TRACK)),
							cur.getLong(cur.getColumnIndex(Audio.Media.DURATION)));
				String parent = new File(item.path).getParent();
				String status = Preferences.getInstance().getFolderStatus(parent);
				if (!status.equalsIgnoreCase("hide")) {
					// The cursor is closed before the early return because the close at the end is
					// skipped on this path.
					cur.close();
					return false;
				}
			} while (cur.moveToNext());
		}
		if (cur != null)
			cur.close();
		return true;
	}

/**
 * Returns the cursor still open, so the caller owns it and must close it, as toItemList does. The
 * sort order joins column and direction as querySongs does, and the defaults give "album_key ASC".
 */
public static Cursor queryAlbumCursor(Context context, String selection,String[] selectionArgs) {
	String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_ORDER, "album_key") + Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_TYPE, " ASC");
    String[] columns = new String[] {
    		MediaStore.Audio.Albums._ID, 
    		MediaStore.Audio.Albums.ALBUM, 
    		MediaStore.Audio.Albums.ARTIST,
    		MediaStore.Audio.Albums.ALBUM_ART };

	return context.getContentResolver().query(
			MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, sortOrder);
}

/**
 * Seeds sixteen named equaliser presets only when the preset table is empty, so repeated scans add
 * no duplicates; a null cursor seeds nothing. Each preset passes seven level values and three
 * trailing arguments, all set to zero through off.
 */
private static void insertDefaultEqPresets(Common app) {
	Cursor cur = app.getDatabaseHelper().getEqPresets();
	if (cur != null && cur.getCount() == 0) {
		short off = 0;
        app.getDatabaseHelper().addEqPreset("Flat",16,16,16,16,16,16,16,off,off,off);
        app.getDatabaseHelper().addEqPreset("Bass Only",31,31,31,0,0,0,31,off,off,off);
        app.getDatabaseHelper().addEqPreset("Treble Only",0,0,0,31,31,31,0,off,off,off);
        app.getDatabaseHelper().addEqPreset("Rock",16,18,16,17,19,20,22,off,off,off);
        app.getDatabaseHelper().addEqPreset("Grunge",13,16,18,19,20,17,13,off,off,off);
        app.getDatabaseHelper().addEqPreset("Metal",12,16,16,16,20,24,16,off,off,off);
        app.getDatabaseHelper().addEqPreset("Dance",14,18,20,17,16,20,23,off,off,off);
        app.getDatabaseHelper().addEqPreset("Country",16,16,18,20,17,19,20,off,off,off);
        app.getDatabaseHelper().addEqPreset("Jazz",16,16,18,18,18,16,20,off,off,off);
        app.getDatabaseHelper().addEqPreset("Speech",14,16,17,14,13,15,16,off,off,off);
        app.getDatabaseHelper().addEqPreset("Classical",16,18,18,16,16,17,18,off,off,off);
        app.getDatabaseHelper().addEqPreset("Blues",16,18,19,20,17,18,16,off,off,off);
        app.getDatabaseHelper().addEqPreset("Opera",16,17,19,20,16,24,18,off,off,off);
        app.getDatabaseHelper().addEqPreset("Swing",15,16,18,20,18,17,16,off,off,off);
        app.getDatabaseHelper().addEqPreset("Acoustic",17,18,16,19,17,17,14,off,off,off);
        app.getDatabaseHelper().addEqPreset("New Age",16,19,15,18,16,16,18,off,off,off);
        
	}
	if (cur != null) {
		cur.close();
	}
}

	/**
	 * Scans on first launch, when LAUNCH_SCAN_SET is 0, or when the launch counter equals
	 * LAUNCH_SCAN_SET, and the last case also resets the counter to 0. For example, with the
	 * default of 3 and a count of 3 it returns true and stores 0; with a count of 2 it returns
	 * false. This method never increments the counter.
	 */
	public static boolean shouldScanOnLaunch(){
		boolean scan = false;
		if(Preferences.getInstance().getBoolean(Preferences.PrefKey.FIRST_LAUNCH, true))
		{
			scan = true;
		}
		else {
			final int SCANSET = Preferences.getInstance().getInt(
					Preferences.PrefKey.LAUNCH_SCAN_SET,
					3);
			final int COUNT = Preferences.getInstance().getInt(
					Preferences.PrefKey.LAUNCH_COUNT,
					0);
			if(SCANSET == 0) scan = true;
			else if(SCANSET == COUNT) {
				scan = true;
				Preferences.getInstance().putInt(
						Preferences.PrefKey.LAUNCH_COUNT,
						0);
			}
		}
		return scan;
	}

	/**
	 * Stores the array as a JSON string array under TITLES; for example, {"A","B"} is saved as
	 * ["A","B"].
	 */
	public static void saveTitles(String[] titles) {
		String json = new Gson().toJson(titles);
		Preferences.getInstance().putString(Preferences.PrefKey.TITLES, json);
	}

	/**
	 * The term is wrapped in % for a substring match, so "love" becomes "%love%" and matches any
	 * album name containing it; a % or _ in the input acts as a LIKE wildcard.
	 */
	public static ArrayList<Album> searchAlbums(Context context, String search) {
		String selection = MediaStore.Audio.AlbumColumns.ALBUM + " LIKE ?";
		String[] selectionArgs = new String[] { '%' + search + '%' };
		return toItemList(queryAlbumCursor(context, selection, selectionArgs));
	}
}
