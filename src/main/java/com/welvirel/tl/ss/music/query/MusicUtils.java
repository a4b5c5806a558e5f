/*
 * Stateless helpers the app's screens call for media tasks: album-art URIs, duration and plural
 * labels, MediaStore playlist reads and edits, sharing files through a FileProvider, setting the
 * ringtone and asking before deleting songs. Playlist edits go straight to the content resolver,
 * and deletePlaylist then tells MainService and any listening receivers to reload. Actions that
 * need a grant check for it first: writing system settings, a persisted storage tree, or storage
 * write access. When the grant is missing they show a dialog or request it and return, and nothing
 * else happens in that call.
 */
package com.welvirel.tl.ss.music.query;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.callbacks.DeleteCallback;
import com.welvirel.tl.ss.music.createplaylist.DeleteSongsDialog;
import com.welvirel.tl.ss.music.createplaylist.PermissionDialog;
import com.welvirel.tl.ss.music.createplaylist.WriteSettingsDialog;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

// Static helpers: album art, time and count labels, playlists, sharing, ringtone and deletion.
public class MusicUtils {

    /**
     * Album art is addressed by album id under the media provider's albumart path, so album 42
     * gives the albumart URI ending in 42.
     */
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    // "m:ss" from milliseconds
    public static String formatDuration(int millis) {
        // Integer division drops leftover milliseconds: 125999 ms becomes 125 s, shown as 2:05.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    // "m:ss" from seconds, or "h:mm:ss" from one hour on
    public static String formatDuration(Context context, long seconds) {
        // 3725 s gives 1:02:05; below an hour minutes are not wrapped, so 3599 s gives 59:59.
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String makeLabel(Context context, int pluralsRes, int number) {
        // The number is passed twice: once to choose the plural form and once as the format
        // argument the chosen string can display.
        return context.getResources().getQuantityString(pluralsRes, number, number);
    }

    public static long[] getSongIds(ArrayList<Song> songs) {
        // Ids keep the list's order, which addTracksToPlaylist turns into play order.
        long[] ids = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).id;
        }
        return ids;
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // The id of the playlist with this name, or -1
    public static int idForPlaylist(Context context, String name) {
        // The name is bound as a selection argument, so quotes in it need no escaping; if several
        // playlists share the name, the first row of the name-sorted result wins.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?",
                new String[]{name}, MediaStore.Audio.Playlists.NAME);
        int id = -1;
        if (c != null) {
            if (c.moveToFirst()) {
                // Column 0 is the only projected column, the playlist _ID.
                id = c.getInt(0);
            }
            c.close();
        }
        return id;
    }

    // Appends the tracks after the playlist's existing members
    public static void addTracksToPlaylist(Context context, long[] audioIds, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Only the member count is needed, so new rows continue the play order after the existing
        // members.
        Cursor c = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        int base = 0;
        if (c != null) {
            // With 3 existing members and two new ids, the new rows get play orders 3 and 4; if
            // the query returns null the count stays 0.
            base = c.getCount();
            c.close();
        }
        ContentValues[] values = new ContentValues[audioIds.length];
        for (int i = 0; i < audioIds.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioIds[i]);
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        // All rows go to the provider in one bulk call.
        resolver.bulkInsert(uri, values);
    }

    public static void addSongsToPlaylist(Context context, long playlistId, ArrayList<Song> songs) {
        addTracksToPlaylist(context, getSongIds(songs), playlistId);
        // The toast counts the songs passed in, not the rows the provider actually inserted.
        Toast.makeText(context, makeLabel(context, R.plurals.Ntracks, songs.size()) + " " + context.getString(R.string.added_to_playlist), Toast.LENGTH_SHORT).show();
    }

    public static void removeFromPlaylist(Context context, long songId, long playlistId) {
        // Every member row with this audio id is removed, so a song listed twice leaves the
        // playlist entirely.
        context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(songId)});
    }

    public static void deletePlaylist(Context context, String playlistId) {
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{playlistId});
        // The reload requests go out whether or not a row matched: MainService gets
        // UPDATE_LIST_DATA and an UPDATE_PLAYLIST broadcast is sent.
        Intent service = new Intent(context, MainService.class);
        service.setAction("UPDATE_LIST_DATA");
        context.startService(service);
        Intent intent = new Intent();
        intent.setAction("UPDATE_PLAYLIST");
        context.sendBroadcast(intent);
    }

    /**
     * Asks before deleting. Files outside the primary storage need a storage tree granted first:
     * the permission dialog asks for it with request code 29 and the host retries.
     */
    public static void deleteSongs(Fragment host, ArrayList<Song> songs, DeleteCallback callback) {
        // every page hears the edit bar; only the one with a selection asks
        if (songs.isEmpty()) return;
        // A path that does not start with the primary storage root marks the selection as needing
        // a storage tree; one such song is enough.
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        boolean needsTree = false;
        for (Song song : songs) {
            if (!song.path.startsWith(primary)) {
                needsTree = true;
            }
        }
        // Any persisted URI permission satisfies this check; when none exists the permission
        // dialog is shown instead and nothing is deleted in this call.
        if (needsTree && host.getContext().getContentResolver().getPersistedUriPermissions().isEmpty()) {
            new PermissionDialog(host).show(host.getFragmentManager(), "PermissionDialog");
            return;
        }
        // Reached when every song is on primary storage or a grant is already held; the
        // confirmation dialog receives the list and the callback before it is shown.
        DeleteSongsDialog dialog = new DeleteSongsDialog();
        dialog.setSongs(songs);
        dialog.setDeleteCallback(callback);
        dialog.show(host.getFragmentManager(), "DeleteSongsDialog");
    }

    public static void setRingtone(AppCompatActivity activity, long songId) {
        // From API 23 changing the default ringtone needs the write-settings grant; without it
        // only the dialog appears and the ringtone is left unchanged. Below API 23 the check is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            new WriteSettingsDialog().show(activity.getSupportFragmentManager(), "WriteSettingsDialog");
            return;
        }
        // The ringtone points at the song's MediaStore content URI built from its id, not at its
        // file path.
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
        Toast.makeText(activity, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
    }

    private static Uri fileUri(Context context, String path) {
        // The authority is the package name plus ".provider"; a path outside the provider's
        // configured roots makes getUriForFile throw IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
    }

    public static void shareSong(Activity activity, String path) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, fileUri(activity, path));
        // The read grant lets the receiving app open the content URI without holding storage
        // permission itself.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(share, null));
    }

    public static void shareSongs(Context context, ArrayList<Song> songs) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Song song : songs) {
            uris.add(fileUri(context, song.path));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("audio/*");
        // ACTION_SEND_MULTIPLE expects all streams as one list under EXTRA_STREAM.
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, null);
        // The context need not be an activity, so the chooser is launched in a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    // Saving a recording needs write access below API 29; asks for it when missing.
    public static boolean checkStoragePermission(Activity activity) {
        // From API 29 this returns true without checking; below it, true only when the grant is
        // already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous: false tells the caller to stop now, and the answer arrives
        // later in the activity's permission callback with request code 0.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        return false;
    }
}
