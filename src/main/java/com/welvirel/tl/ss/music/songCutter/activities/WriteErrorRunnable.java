/*
 * Posted by SaveThread when the newly written file fails to load back; on the main thread it shows
 * write_error with the caught exception, so the result is set to cancelled.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import com.welvirel.tl.ss.music.R;

class WriteErrorRunnable implements Runnable {
    final SaveThread saveThread;
    final Exception exception;

    WriteErrorRunnable(SaveThread saveThread, Exception exception) {
        this.saveThread = saveThread;
        this.exception = exception;
    }

    public void run() {
        saveThread.recordActivity.showResultDialog(
                exception,
                saveThread.recordActivity.getResources().getText(R.string.write_error));
    }
}
