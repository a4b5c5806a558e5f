/*
 * Carries an exception and a message from the save thread to the main thread, where run passes
 * them to RecordActivity.showResultDialog for the final dialog.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

class ErrorDialogRunnable implements Runnable {
    final SaveThread saveThread;
    final Exception exception;
    final CharSequence message;

    ErrorDialogRunnable(SaveThread saveThread, Exception exception, CharSequence message) {
        this.saveThread = saveThread;
        this.exception = exception;
        this.message = message;
    }

    public void run() {
        saveThread.recordActivity.showResultDialog(exception, message);
    }
}
