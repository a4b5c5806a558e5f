/*
 * Writes the recorded sound to a new audio file in the background and reports the outcome to
 * RecordActivity on its main thread. run first asks the activity for a free .m4a path and writes
 * with SoundFile.writeFile. If that throws, it deletes any partial file and retries as .wav with
 * writeWAVFile. The written file is then reopened with SoundFile.create as a check. Each outcome
 * is posted as a small Runnable to recordActivity.handler, so dialogs and the media insert run on
 * the main thread; soundFile and progressDialog must be set on the activity before start.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import android.util.Log;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.soundfile.SoundFile;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

class SaveThread extends Thread {

    final RecordActivity recordActivity;
    final CharSequence title;
    final int startFrame;
    final int endFrame;
    final int durationMillis;

    SaveThread(RecordActivity recordActivity, CharSequence title, int startFrame, int endFrame, int durationMillis) {
        this.recordActivity = recordActivity;
        this.title = title;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.durationMillis = durationMillis;
    }

    @Override
    public void run() {
        // Try AAC first.
        String outPath = recordActivity.getUniqueOutputPath(title, ".m4a");
        if (outPath == null) {
            NoFilenameErrorRunnable noFilenameErrorRunnable = new NoFilenameErrorRunnable(this);
            recordActivity.handler.post(noFilenameErrorRunnable);
            return;
        }
        File outFile = new File(outPath);
        Boolean fallbackToWAV = false;

        // Write the new file
        try {
            // Writes endFrame - startFrame frames starting at startFrame; with the startFrame of 0
            // from saveRecording, this is everything up to endFrame.
            recordActivity.soundFile.writeFile(
                    outFile,
                    startFrame,
                    endFrame - startFrame);
        } catch (Exception e) {
            // log the error and try to create a .wav file instead
            if (outFile.exists()) {
                // The partial .m4a is removed so no broken file is left behind before the .wav
                // attempt.
                outFile.delete();
            }
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            Log.e("Ringdroid", "Error: Failed to create " + outPath);
            Log.e("Ringdroid", writer.toString());
            fallbackToWAV = true;
        }

        // Try to create a .wav file if creating a .m4a file failed.
        if (fallbackToWAV) {
            // The .wav extension needs its own free path; the same title and the activity's
            // outputType pick the same folder.
            outPath = recordActivity.getUniqueOutputPath(title, ".wav");
            if (outPath == null) {
                NoFilenameErrorRetryRunnable retryRunnable = new NoFilenameErrorRetryRunnable(this);
                recordActivity.handler.post(retryRunnable);
                return;
            }
            outFile = new File(outPath);
            try {
                recordActivity.soundFile.writeWAVFile(
                        outFile,
                        startFrame,
                        endFrame - startFrame);
            } catch (Exception e) {
                // Creating the .wav file also failed. Stop the progress dialog, show an
                // error message and exit.
                recordActivity.progressDialog.dismiss();
                if (outFile.exists()) {
                    outFile.delete();
                }
                recordActivity.lastError = e.toString();
                final CharSequence message;
                final Exception exception;
                // A failure whose message is exactly this text gets no_space_error and a null
                // exception; any other failure shows write_error with the exception.
                if (e.getMessage() != null
                        && e.getMessage().equals("No space left on device")) {
                    message = recordActivity.getResources().getText(R.string.no_space_error);
                    exception = null;
                } else {
                    message = recordActivity.getResources().getText(R.string.write_error);
                    exception = e;
                }
                ErrorDialogRunnable runnable = new ErrorDialogRunnable(this, exception, message);
                recordActivity.handler.post(runnable);
                return;
            }
        }

        // Try to load the new file to make sure it worked
        try {
            // Reopening the file with SoundFile.create checks that it can be read back; the
            // listener always returns true, so it never asks the load to stop.
            final SoundFile.ProgressListener listener =
                    new SoundFile.ProgressListener() {
                        // Progress is not shown while checking the file
                        public boolean reportProgress(double fractionComplete) {
                            return true;
                        }
                    };
            SoundFile.create(outPath, listener);
        } catch (final Exception e) {
            recordActivity.progressDialog.dismiss();
            e.printStackTrace();
            recordActivity.lastError = e.toString();
            WriteErrorRunnable writeErrorRunnable = new WriteErrorRunnable(this, e);
            recordActivity.handler.post(writeErrorRunnable);
            return;
        }

        // The spinner is dismissed before the success runnable is queued; finishSaving then
        // inserts the media record and finishes or asks about defaults.
        recordActivity.progressDialog.dismiss();

        SaveSuccessRunnable runnable = new SaveSuccessRunnable(this, outPath);
        recordActivity.handler.post(runnable);
    }
}
