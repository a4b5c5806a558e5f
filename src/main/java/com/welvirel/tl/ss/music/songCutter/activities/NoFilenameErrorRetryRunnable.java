/*
 * Posted by SaveThread when no free .wav name is found; on the main thread it shows the
 * no_unique_filename failure dialog.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import com.welvirel.tl.ss.music.R;

class NoFilenameErrorRetryRunnable implements Runnable {
    final SaveThread saveThread;

    NoFilenameErrorRetryRunnable(SaveThread saveThread) {
        this.saveThread = saveThread;
    }

    public void run() {
        saveThread.recordActivity.showErrorResource(new Exception(), R.string.no_unique_filename);
    }
}
