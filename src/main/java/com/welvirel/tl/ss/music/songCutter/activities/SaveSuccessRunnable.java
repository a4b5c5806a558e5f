/*
 * Posted by SaveThread after the written file loads back; on the main thread it passes the title,
 * the duration and the chosen path to finishSaving.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

class SaveSuccessRunnable implements Runnable {
    final SaveThread saveThread;
    final String outPath;

    SaveSuccessRunnable(SaveThread saveThread, String outPath) {
        this.saveThread = saveThread;
        this.outPath = outPath;
    }

    public void run() {
        saveThread.recordActivity.finishSaving(saveThread.title, outPath, saveThread.durationMillis);
    }
}
