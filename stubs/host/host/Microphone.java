package host;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stands for the phone's microphone. After {@code Microphone.on()} every AudioRecord hears a 440 Hz
 * tone at the sample rate it asked for, in real time: a read of n samples takes n / rate seconds,
 * as a microphone delivers them (Robolectric's ShadowAudioRecord source).
 */
public final class Microphone {

    private Microphone() {
    }

    public static void on() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int rate = record.getSampleRate();
                try {
                    // Ignores blocking: each read waits, where Android's non-blocking read returns
                    // at once with what is buffered.
                    Thread.sleep(size * 1000L / rate);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++, sample++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / rate));
                }
                return size;
            }
        });
    }
}
