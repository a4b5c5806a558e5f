package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stands for the device the app is installed on. {@code Host.install()}, called at the start of a
 * Robolectric test and by StartApp, sets it up the way a phone with music on it is:
 * <ul>
 * <li>grants the permissions the manifest asks for;</li>
 * <li>writes the sample library (stubs/host/media/library.csv, the library's truth) as WAV files
 * (a sine tone of the listed length, with a RIFF INFO tag) under
 * Environment.getExternalStorageDirectory()/Music/&lt;album&gt;/, and the album art as PNG files;</li>
 * <li>registers the media provider (MediaProvider, authority "media") and fills it with them;</li>
 * <li>tells ShadowMediaPlayer each data source's duration (a file path, file:// or
 * content://media URI), read from the file's WAV header.</li>
 * </ul>
 * Tests: {@code Application app = Host.install();} first (each test has a fresh sandbox).
 */
public final class Host {

    public static final String LIBRARY = "stubs/host/media/library.csv";

    private Host() {
    }

    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        // a new device: FileProvider would keep the storage paths of the one before
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        try {
            String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null) shadowOf(app).grantPermissions(permissions);
            Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
            // the app's own providers, which Android creates when the app starts
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                // Created after the Application is already up, whereas Android creates an app's
                // providers before Application.onCreate runs.
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
            fill(app.getContentResolver());
        } catch (Exception e) {
            throw new IllegalStateException("Host.install: " + e, e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                return new ShadowMediaPlayer.MediaInfo(duration(app, ReflectionHelpers.getField(source, "dataSource")), 0);
            } catch (IOException e) {
                return null;
            }
        });
        return app;
    }

    /** Columns: title,artist,album,genre,year,track,seconds,added_days_ago,art (#rrggbb or empty). */
    private static void fill(ContentResolver resolver) throws IOException {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        File thumbs = new File(Environment.getExternalStorageDirectory(), "Android/data/com.android.providers.media/albumthumbs");
        thumbs.mkdirs();
        List<String> lines = Files.readAllLines(new File(LIBRARY).toPath(), StandardCharsets.UTF_8);
        for (int i = 1; i < lines.size(); i++) {
            String[] v = lines.get(i).split(",", -1);
            File dir = new File(music, v[2]);
            dir.mkdirs();
            File wav = new File(dir, String.format("%02d %s.wav", Integer.parseInt(v[5]), v[0]));
            writeWav(wav, Integer.parseInt(v[6]), 220 * Math.pow(2, i / 12.0),
                    "INAM", v[0], "IART", v[1], "IPRD", v[2], "IGNR", v[3], "ICRD", v[4], "ITRK", v[5]);

            ContentValues song = new ContentValues();
            song.put(Audio.Media.DATA, wav.getPath());
            song.put(Audio.Media.TITLE, v[0]);
            song.put(Audio.Media.ARTIST, v[1]);
            song.put(Audio.Media.ALBUM, v[2]);
            song.put(Audio.Media.YEAR, Integer.parseInt(v[4]));
            song.put(Audio.Media.TRACK, Integer.parseInt(v[5]));
            song.put(Audio.Media.DURATION, wavDuration(wav));
            song.put(Audio.Media.SIZE, wav.length());
            song.put(Audio.Media.MIME_TYPE, "audio/x-wav");
            song.put(Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - Long.parseLong(v[7]) * 86400);
            song.put(Audio.Media.IS_MUSIC, 1);
            long songId = Long.parseLong(resolver.insert(Audio.Media.EXTERNAL_CONTENT_URI, song).getLastPathSegment());

            ContentValues member = new ContentValues();
            member.put(Audio.Genres.Members.AUDIO_ID, songId);
            resolver.insert(Audio.Genres.Members.getContentUri("external", genreId(resolver, v[3])), member);

            if (!v[8].isEmpty()) {
                File art = new File(thumbs, v[2] + ".png");
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                int rgb = Integer.parseInt(v[8].substring(1), 16);
                for (int p = 0; p < 64 * 64; p++) image.setRGB(p % 64, p / 64, rgb);
                ImageIO.write(image, "png", art);
                ContentValues album = new ContentValues();
                album.put(Audio.Albums.ALBUM_ART, art.getPath());
                resolver.update(Audio.Albums.EXTERNAL_CONTENT_URI, album, Audio.Albums.ALBUM + "=?", new String[]{v[2]});
            }
        }
    }

    private static long genreId(ContentResolver resolver, String name) {
        try (Cursor c = resolver.query(Audio.Genres.EXTERNAL_CONTENT_URI, new String[]{Audio.Genres._ID},
                Audio.Genres.NAME + "=?", new String[]{name}, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues genre = new ContentValues();
        genre.put(Audio.Genres.NAME, name);
        return Long.parseLong(resolver.insert(Audio.Genres.EXTERNAL_CONTENT_URI, genre).getLastPathSegment());
    }

    /** 8 kHz mono 16-bit PCM; tag is pairs of RIFF INFO ids and texts. */
    private static void writeWav(File file, int seconds, double hz, String... tag) throws IOException {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        for (int i = 0; i < tag.length; i += 2) {
            byte[] text = tag[i + 1].getBytes(StandardCharsets.UTF_8);
            ByteBuffer chunk = ByteBuffer.allocate(8 + text.length + (text.length & 1)).order(ByteOrder.LITTLE_ENDIAN);
            chunk.put(tag[i].getBytes(StandardCharsets.US_ASCII)).putInt(text.length).put(text);
            info.write(chunk.array());
        }
        int rate = 8000, samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(56 + info.size() + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(b.capacity() - 8).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(4 + info.size()).put("INFO".getBytes(StandardCharsets.US_ASCII))
                .put(info.toByteArray());
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        Files.write(file.toPath(), b.array());
    }

    /** Milliseconds of sound in a WAV file: the data chunk's size over the fmt chunk's byte rate. */
    public static int wavDuration(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        for (int pos = 12; pos + 8 <= b.limit(); ) {
            String id = new String(b.array(), pos, 4, StandardCharsets.US_ASCII);
            int size = b.getInt(pos + 4);
            if (id.equals("fmt ")) byteRate = b.getInt(pos + 16);
            if (id.equals("data") && byteRate > 0) return (int) (size * 1000L / byteRate);
            pos += 8 + size + (size & 1);
        }
        throw new IOException("Not a WAV file: " + file);
    }

    /** The duration of what a MediaPlayer data source names: a path, a file:// or a content:// URI. */
    private static int duration(Context context, String source) throws IOException {
        Uri uri = Uri.parse(source);
        String path = source;
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{Audio.Media.DATA}, null, null, null)) {
                if (c == null || !c.moveToFirst()) throw new IOException("No file for " + uri);
                path = c.getString(0);
            }
        }
        return wavDuration(new File(path));
    }
}
