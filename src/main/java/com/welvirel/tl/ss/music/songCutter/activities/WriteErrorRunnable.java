package com.welvirel.tl.ss.music.songCutter.activities;

import com.welvirel.tl.ss.music.R;

/**
 * Posted when the written file cannot be read back. It shows the generic write error with the
 * cause.
 */
class WriteErrorRunnable implements Runnable {
    final SaveThread saveThread;
    final Exception e;

    WriteErrorRunnable(SaveThread saveThread, Exception e) {
        this.saveThread = saveThread;
        this.e = e;
    }

    public void run() {
        saveThread.recordActivity.showResultDialog(
                e,
                saveThread.recordActivity.getResources().getText(R.string.write_error));
    }
}
