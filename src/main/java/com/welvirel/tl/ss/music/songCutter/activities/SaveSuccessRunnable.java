package com.welvirel.tl.ss.music.songCutter.activities;

/**
 * Last step of a successful save: on the UI thread it registers the file and offers to set it as a
 * default.
 */
class SaveSuccessRunnable implements Runnable {
    final SaveThread saveThread;
    final String finalOutPath;

    SaveSuccessRunnable(SaveThread saveThread, String finalOutPath) {
        this.saveThread = saveThread;
        this.finalOutPath = finalOutPath;
    }

    public void run() {
        saveThread.recordActivity.finishSaving(saveThread.title, finalOutPath, saveThread.durationMillis);
    }
}
