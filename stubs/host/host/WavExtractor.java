package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stands for the device's media extractor reading WAV files: a file path given to MediaExtractor
 * that names a PCM WAV file yields one "audio/raw" track (its rate, channels and samples), which
 * Robolectric's pass-through MediaCodec "decodes" as the platform's raw decoder does. Registered
 * for every run in src/test/resources/robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class WavExtractor extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int rate = 0, channels = 0;
            for (int pos = 12; pos + 8 <= b.limit() && new String(b.array(), 0, 4).equals("RIFF"); ) {
                String id = new String(b.array(), pos, 4);
                int size = b.getInt(pos + 4);
                // Only the channel count and sample rate are read from the fmt chunk and the
                // format code is ignored, so an A-law or mu-law WAV is reported as audio/raw,
                // where the platform extractor gives a G.711 type.
                if (id.equals("fmt ")) {
                    channels = b.getShort(pos + 10);
                    rate = b.getInt(pos + 12);
                } else if (id.equals("data") && rate > 0) {
                    ShadowMediaExtractor.reset();
                    addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", rate, channels),
                            Arrays.copyOfRange(b.array(), pos + 8, Math.min(b.limit(), pos + 8 + size)));
                    break;
                }
                pos += 8 + size + (size & 1);
            }
        } catch (IOException e) {
            // not a readable file: no tracks
        }
        super.setDataSource(path);
    }
}
