package com.welvirel.tl.ss.music.songCutter.activities;

/**
 * Passes the exception and message chosen by SaveThread to showResultDialog on the UI thread. The
 * exception is null in the out-of-space case.
 */
class ErrorDialogRunnable implements Runnable {
    final SaveThread saveThread;
    final Exception finalException;
    final CharSequence finalMessage;

    ErrorDialogRunnable(SaveThread saveThread, Exception finalException, CharSequence finalMessage) {
        this.saveThread = saveThread;
        this.finalException = finalException;
        this.finalMessage = finalMessage;
    }

    public void run() {
        saveThread.recordActivity.showResultDialog(finalException, finalMessage);
    }
}
