/*
 * Holds 16-bit interleaved PCM, filled either by decoding a file's first audio track with
 * MediaExtractor and MediaCodec or by recording mono from the microphone. It then sums the sound
 * up as one gain per frame. Both factory methods run the filling step before computeGains, which
 * needs samples, numSamples and channels already set. The writers take a frame range through
 * range, which turns frames into interleaved sample offsets. They then either encode the range to
 * AAC in an MPEG-4 container or put a 44-byte WAV header in front of it.
 */
package com.welvirel.tl.ss.music.songCutter.Ringdroid.soundfile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 16-bit PCM sound, recorded from the microphone or decoded from a file, cut into frames of 1024
 * samples per channel with one gain each. A range of frames can be written as AAC (.m4a) or WAV.
 */
public class SoundFile {

    public interface ProgressListener {
        /** Elapsed seconds while recording, a fraction 0..1 while decoding; false stops. */
        boolean reportProgress(double value);
    }

    public static class InvalidInputException extends Exception {
        public InvalidInputException(String message) {
            super(message);
        }
    }

    /**
     * A frame counts per-channel samples, so for stereo one frame spans 2048 shorts in the buffer.
     */
    private static final int SAMPLES_PER_FRAME = 1024;

    private int sampleRate;
    private int channels;
    /**
     * Samples per channel, not shorts: the buffer holds numSamples * channels values.
     */
    private int numSamples;
    // interleaved samples
    private ShortBuffer samples;
    private int numFrames;
    private int[] frameGains;

    public static SoundFile create(String path, ProgressListener listener)
            throws IOException, InvalidInputException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        SoundFile soundFile = new SoundFile();
        // A null result means the listener stopped decoding; a missing file or a file with no
        // audio track throws instead.
        return soundFile.decode(file, listener) ? soundFile : null;
    }

    public static SoundFile record(ProgressListener listener) {
        SoundFile soundFile = new SoundFile();
        // The listener is called here with no null check, so it must be non-null; recording only
        // ends when it returns false.
        soundFile.recordAudio(listener);
        return soundFile;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    private boolean decode(File file, ProgressListener listener) throws IOException, InvalidInputException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.getPath());
        MediaFormat format = null;
        // Picks the first track whose MIME type starts with audio/; the null test in the loop
        // condition stops the search once one is selected.
        for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
            }
        }
        if (format == null) {
            extractor.release();
            throw new InvalidInputException("No audio track found in " + file);
        }
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long read = 0;
        boolean inputDone = false;
        try {
            while (true) {
                // After end of stream is queued no more input is taken, but output keeps draining
                // until the decoder flags its own end of stream; each dequeue waits 100
                // microseconds.
                int in = inputDone ? -1 : codec.dequeueInputBuffer(100);
                if (in >= 0) {
                    int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                    if (size < 0) {
                        codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                        read += size;
                        // Progress is compressed bytes read over file size; returning false
                        // aborts, and the finally block still releases the extractor and the
                        // codec.
                        if (listener != null && !listener.reportProgress((double) read / file.length())) {
                            return false;
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 100);
                if (out >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    // Only info.size bytes starting at info.offset are copied, because the output
                    // buffer can be larger than its valid PCM.
                    byte[] chunk = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(chunk);
                    pcm.write(chunk);
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    if (outFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        // The decoder's output format overrides the container's channel count and
                        // rate, since the PCM collected in pcm is laid out by the output format.
                        channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                }
            }
        } finally {
            extractor.release();
            codec.stop();
            codec.release();
        }
        // Decoder PCM is in native byte order; numSamples divides the total shorts by channels, so
        // 88200 shorts of stereo give 44100.
        samples = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer();
        numSamples = samples.limit() / channels;
        computeGains();
        return true;
    }

    private void recordAudio(ProgressListener listener) {
        channels = 1;
        sampleRate = 44100;
        // At least one second of audio: 44100 samples * 2 bytes = 88200 bytes when the platform
        // minimum is smaller.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), sampleRate * 2);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        short[] buffer = new short[SAMPLES_PER_FRAME];
        // Starts with room for 20 seconds and grows by 10 seconds whenever fewer than 1024 slots
        // remain, so each read fits; flip then put copies what was recorded into the bigger
        // buffer.
        ShortBuffer data = ShortBuffer.allocate(sampleRate * 20);
        audioRecord.startRecording();
        while (true) {
            if (data.remaining() < buffer.length) {
                ShortBuffer bigger = ShortBuffer.allocate(data.capacity() + sampleRate * 10);
                data.flip();
                bigger.put(data);
                data = bigger;
            }
            int n = audioRecord.read(buffer, 0, buffer.length);
            if (n > 0) {
                data.put(buffer, 0, n);
            }
            // Progress is elapsed seconds: 88200 samples at 44100 Hz report 2.0.
            if (!listener.reportProgress((double) data.position() / sampleRate)) {
                break;
            }
        }
        audioRecord.stop();
        audioRecord.release();
        numSamples = data.position();
        data.flip();
        samples = data;
        computeGains();
    }

    private void computeGains() {
        // Rounds up so a partial last frame counts: 2500 samples give 3 frames, the third covering
        // samples 2048 to 2499.
        numFrames = (numSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
        frameGains = new int[numFrames];
        for (int f = 0; f < numFrames; f++) {
            int max = 0;
            int end = Math.min(numSamples, (f + 1) * SAMPLES_PER_FRAME);
            for (int s = f * SAMPLES_PER_FRAME; s < end; s++) {
                int sum = 0;
                for (int c = 0; c < channels; c++) {
                    sum += Math.abs(samples.get(s * channels + c));
                }
                // For each sample the channel magnitudes are averaged with integer division, and
                // the frame keeps the loudest such average.
                max = Math.max(max, sum / channels);
            }
            // The square root compresses the range: a peak of 10000 gives gain 100, and full scale
            // gives about 181.
            frameGains[f] = (int) Math.sqrt(max);
        }
    }

    /** The interleaved samples of frames [startFrame, startFrame + numFrames), clamped to the sound. */
    private short[] range(int startFrame, int numFrames) {
        // Both ends are clamped to numSamples, so a range past the end is shortened or empty
        // rather than failing: frames 2 to 4 of a 4500-sample sound give samples 2048 to 4499.
        int start = Math.min(numSamples, startFrame * SAMPLES_PER_FRAME);
        int end = Math.min(numSamples, (startFrame + numFrames) * SAMPLES_PER_FRAME);
        short[] out = new short[(end - start) * channels];
        // Positions are in shorts, hence the multiply by channels; rewind returns the shared
        // buffer to 0 for later reads.
        samples.position(start * channels);
        samples.get(out);
        samples.rewind();
        return out;
    }

    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        short[] pcm = range(startFrame, numFrames);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 64 kbit/s per channel, so 128000 for stereo.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
        String encoder = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
        if (encoder == null) {
            throw new IOException("No AAC encoder");
        }
        MediaCodec codec = MediaCodec.createByCodecName(encoder);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaMuxer muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        int fed = 0;
        boolean inputDone = false;
        try {
            while (true) {
                int in = inputDone ? -1 : codec.dequeueInputBuffer(100);
                if (in >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(in).order(ByteOrder.nativeOrder());
                    int count = Math.min(buffer.remaining() / 2, pcm.length - fed);
                    buffer.asShortBuffer().put(pcm, fed, count);
                    // The timestamp comes from the per-channel samples already fed: 88200 shorts
                    // of stereo at 44100 Hz are 44100 samples per channel, so 1000000
                    // microseconds.
                    long timeUs = fed / channels * 1000000L / sampleRate;
                    fed += count;
                    // End of stream rides on the buffer with the last samples; an empty range
                    // sends it at once with count 0.
                    inputDone = fed == pcm.length;
                    codec.queueInputBuffer(in, 0, count * 2, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }
                int out = codec.dequeueOutputBuffer(info, 100);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can only add its track and start once the encoder reports its
                    // actual output format, which comes before any encoded data.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    // Codec-config buffers are not written, because the muxer takes that data from
                    // the track format.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            // stop runs only on normal completion; after an exception the finally block only
            // releases.
            muxer.stop();
        } finally {
            codec.stop();
            codec.release();
            muxer.release();
        }
    }

    public void writeWAVFile(File outputFile, int startFrame, int numFrames) throws IOException {
        short[] pcm = range(startFrame, numFrames);
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte little-endian PCM header: the RIFF size is 36 plus the data bytes, then a
        // 16-byte fmt chunk with format 1, channels, rate, byte rate, block align and 16 bits. One
        // mono second at 44100 Hz gives 88200 data bytes and a RIFF size of 88236.
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length * 2);
        // The short view starts at the current position, right after the header, and keeps the
        // little-endian order.
        wav.asShortBuffer().put(pcm);
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            out.write(wav.array());
        }
    }
}
