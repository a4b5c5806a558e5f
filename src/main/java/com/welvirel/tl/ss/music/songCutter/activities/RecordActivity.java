/*
 * Screen that records microphone audio, lets the user name it and pick music, alarm, notification
 * or ringtone, then saves it and registers it in the media database. Record starts startRecording,
 * which runs SoundFile.record on recordThread while dialog buttons flip isRecording. Save goes
 * through promptForName and saveRecording to a SaveThread, whose posted runnables call back into
 * finishSaving, showErrorResource or showResultDialog on the main thread via handler. soundFile,
 * outputType and the record timestamps are shared between these steps. Separately, loadArtwork
 * blurs the current song's album art and alternates it between two background images.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.ads.AdManager;
import com.welvirel.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.RingdroidPermissions;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.soundfile.SoundFile;
import com.welvirel.tl.ss.music.ui.dialog.ChoiceDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class RecordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * True until a background task first runs; the first non-null artwork is shown on the sub
     * image without a fade.
     */
    private boolean isFirstArtwork = true;
    /**
     * Set from the chosen type when a save starts: 0 music, 1 alarm, 2 notification, 3 ringtone.
     * getUniqueOutputPath reads it for the folder, and finishSaving reads it for the media flags
     * and the closing step.
     */
    private int outputType;
    /**
     * Set by the recording dialog's cancel button or by dismissing the dialog; the record thread
     * then finishes the activity instead of keeping the recording.
     */
    private boolean isCancelled;
    /**
     * Monotonic time of the last timer update, used to space out the progress listener's UI posts.
     */
    private long elapsedStartMillis;
    /**
     * Written on the main thread by the dialog buttons and returned by the progress listener on
     * the record thread, which is how a stop reaches SoundFile.record.
     */
    private boolean isRecording;
    /**
     * Latest elapsed time from the listener, read by the UI runnable that formats the timer.
     */
    private double recordedSeconds;
    TextView musicTypeText;
    TextView ringtoneTypeText;
    TextView alarmTypeText;
    TextView notificationTypeText;
    TextView saveButton;
    /**
     * Lives inside the recording dialog's layout, so it is looked up only after that dialog is
     * shown.
     */
    TextView timerText;
    TextView recordTimeText;
    EditText nameEdit;
    // General purpose members
    Handler handler;
    // Threads
    private Thread recordThread;
    private Thread saveThread;
    // Message dialogs
    private AlertDialog recordDialog;
    /**
     * Shown by saveRecording and dismissed from SaveThread, which reads this shared field.
     */
    ProgressDialog progressDialog;
    /**
     * Wall-clock start and stop of the recording; their difference gives the saved frame range and
     * the stored duration. Only the dialog's stop button sets recordStopMillis.
     */
    long recordStartMillis;
    long recordStopMillis;
    /**
     * Filled by the record thread and read by saveRecording and SaveThread; stays null until a
     * recording succeeds.
     */
    SoundFile soundFile;
    // Errors
    String lastError;
    private Message nameMessage;
    private Toolbar toolbar;
    private ImageView recordButton;
    /**
     * 5 means no type chosen yet; promptForName refuses to save while it is 5, and onClick sets 0
     * to 3 to match outputType.
     */
    private int selectedType = 5;
    private AdManager adManager = new AdManager();
    /**
     * Tells swapBackgroundImages which of the two background tasks runs next; it flips on every
     * call.
     */
    private boolean showSubBackground = true;
    private ImageView bgMainImage;
    private ImageView bgSubImage;
    /**
     * Queue read in the background when the playback service is not running.
     */
    private ArrayList<Song> songList;
    private Bitmap artwork;
    /**
     * The service's current song, whose album id the artwork task reads.
     */
    private Song currentSong;
    /**
     * Album id of the artwork last requested; it starts at 0 and lets loadArtwork skip reloading
     * the same album.
     */
    private long lastArtworkAlbumId;
    private Common common;


    /**
     * Finalize the recording: register the already written file in the
     * media database, then show a toast or a dialog depending on the
     * chosen output type.
     *
     * @param newTitle the title to set on the new ringtone
     * @param outPath the path to where the recording was saved
     * @param duration the duration of the recording in milliseconds
     */
    final void finishSaving(CharSequence newTitle, String outPath, int duration) {

        // Create the new media file database record.  The file has already
        // been created.  All we need to do is create the database record.
        File outFile = new File(outPath);
        // A file of 512 bytes or less counts as a failed write: it is deleted, too_small_error is
        // shown and no media record is made.
        long fileSize = outFile.length();
        if (fileSize <= 512) {
            // File size is too small to be valid: delete the file and
            // tell the user that something might be wrong.
            outFile.delete();
            new AlertDialog.Builder(RecordActivity.this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.alert_ok_button, null)
                    .setCancelable(false)
                    .show();
            return;
        }
        // The MIME type follows the extension SaveThread chose: .m4a, .wav, and anything else is
        // stored as MPEG audio.
        String mimeType;
        if (outPath.endsWith(".m4a")) {
            mimeType = "audio/mp4a-latm";
        } else if (outPath.endsWith(".wav")) {
            mimeType = "audio/wav";
        } else {
            mimeType = "audio/mpeg";
        }

        // Concatenating with an empty string turns the resource text into a String.
        String artist = "" + getResources().getText(R.string.artist_name);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, newTitle.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        // Exactly one IS_ flag is true for each outputType from 0 to 3, so the record carries only
        // the chosen kind.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, outputType == 3);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, outputType == 2);
        values.put(MediaStore.Audio.Media.IS_ALARM, outputType == 1);
        values.put(MediaStore.Audio.Media.IS_MUSIC, outputType == 0);

        // Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(outPath);
        // newUri becomes the RESULT_OK data before any dialog is answered, and it is used below to
        // set system defaults.
        final Uri newUri = this.getContentResolver().insert(uri, values);
        setResult(RESULT_OK, new Intent().setData(newUri));

        // Music and alarm end with a toast; notification asks whether to make this the default
        // notification sound; ringtone (3) opens ChoiceDialog.
        if (outputType == 0 || outputType == 1) {
            Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
            finish();
        }
        else if (outputType == 2) {
            new AlertDialog.Builder(RecordActivity.this)
                    .setTitle(R.string.alert_title_success)
                    .setMessage(R.string.set_default_notification)
                    .setPositiveButton(R.string.alert_yes_button,
                            new DialogInterface.OnClickListener() {
                                // Yes makes this file the default notification sound before
                                // finishing; No only finishes.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    RingtoneManager.setActualDefaultRingtoneUri(
                                            RecordActivity.this.getApplicationContext(),
                                            RingtoneManager.TYPE_NOTIFICATION,
                                            newUri);
                                    finish();
                                }
                            })
                    .setNegativeButton(R.string.alert_no_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .show();

        }
        else {
            Message message = Message.obtain(new Handler() {
                public void handleMessage(Message response) {
                    // ChoiceDialog reports the pressed button id in arg1. make_default sets the
                    // default ringtone and toasts; choose_contact leaves the activity open; any
                    // other id only finishes.
                    int action = response.arg1;
                    if (action != R.id.button_choose_contact) {
                        if (action == R.id.button_make_default) {
                            RingtoneManager.setActualDefaultRingtoneUri(
                                    RecordActivity.this.getApplicationContext(),
                                    RingtoneManager.TYPE_RINGTONE,
                                    newUri);
                            Toast.makeText(
                                    RecordActivity.this.getApplicationContext(),
                                    R.string.default_ringtone_success_message,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        finish();
                    }
                }
            });
            new ChoiceDialog(RecordActivity.this, message).show();
        }

    }

    /**
     * Display a finalized error message for a fatal exception.
     *
     * @param e the exception that triggered the error dialog
     * @param messageResourceId the resource Id of the base error message
     */
    final void showErrorResource(Exception e, int messageResourceId) {
        // Looks up the text and defers to showResultDialog; SaveThread's runnables call this on
        // the main thread.
        showResultDialog(e, getResources().getText(messageResourceId));
    }

    /**
     * Display a final message: a failure if an exception is given,
     * a success otherwise. Closing the dialog finishes the activity.
     *
     * @param exception the exception that triggered the error dialog, or null on success
     * @param message the message to display
     */
    final void showResultDialog(Exception exception, CharSequence message) {
        CharSequence title;
        // A non-null exception marks failure: it logs an error, uses the failure title and sets
        // RESULT_CANCELED. A null exception logs success and leaves any earlier result unchanged.
        if (exception != null) {
            Log.e("Ringdroid", "Error: " + message);
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            Log.v("Ringdroid", "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }

        // The dialog cannot be cancelled, so OK is the only way out, and it finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Resets all four type labels to the transparent colour before onClick highlights the chosen
     * one.
     */
    private void clearTypeHighlights() {
        musicTypeText.setBackgroundColor(getResources().getColor(R.color.transparent3));
        ringtoneTypeText.setBackgroundColor(getResources().getColor(R.color.transparent3));
        alarmTypeText.setBackgroundColor(getResources().getColor(R.color.transparent3));
        notificationTypeText.setBackgroundColor(getResources().getColor(R.color.transparent3));
    }

    /**
     * Loads the playing song's album art, blurs it in the background and passes it to
     * swapBackgroundImages. With the playback service running it uses the service's current song
     * and loads only when the album differs from lastArtworkAlbumId. Otherwise it reads the saved
     * queue and CURRENT_SONG_POSITION (default 0) inside the task.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadArtwork() {
        if (common.isServiceRunning()) {

            currentSong = common.getService().getCurrentSong();
            if (currentSong != null) {
                // On the same album as last time, no task starts and the backgrounds stay as they
                // are.
                if (lastArtworkAlbumId != currentSong.albumId) {
                    lastArtworkAlbumId = currentSong.albumId;
                    new AsyncTask<Void, Void, Bitmap>() {
                        float blurScale = 0.04f;
                        int blurRadius = 3;
                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            Bitmap bitmap = null;
                            Uri imageUri = MusicUtils.getAlbumArtUri(currentSong.albumId);
                            try {
                                // An IOException leaves bitmap null, which the background tasks
                                // show as the plain main colour.
                                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), imageUri);
                                bitmap = BitmapBlur.blur(bitmap, blurScale, blurRadius);
                            } catch (IOException e) {
                                e.printStackTrace();
                                bitmap = null;
                            }
                            return bitmap;
                        }
                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            artwork = bitmap;
                            swapBackgroundImages();
                        }
                    }.execute();
                }
            }
        }
        else {
            try {

                new AsyncTask<Void, Void, Bitmap>() {
                    float blurScale = 0.04f;
                    int blurRadius = 3;
                    int songPosition;
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap = null;
                        try {
                            // Reading the queue and position inside the task keeps storage access
                            // off the main thread. An empty queue or an out-of-range position
                            // throws, is caught below and gives null.
                            songList = common.getDatabaseHelper().getQueue();
                            songPosition = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            // When the album is unchanged, bitmap stays null, so onPostExecute
                            // still swaps and shows the plain colour.
                            if (lastArtworkAlbumId != songList.get(songPosition).albumId) {
                                lastArtworkAlbumId = songList.get(songPosition).albumId;
                                Uri imageUri = MusicUtils.getAlbumArtUri(songList.get(songPosition).albumId);
                                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), imageUri);
                                bitmap = BitmapBlur.blur(bitmap, blurScale, blurRadius);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            bitmap = null;
                        }
                        return bitmap;
                    }
                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // onPostExecute runs on the main thread, so artwork is written there
                        // before the posted task reads it.
                        artwork = bitmap;
                        swapBackgroundImages();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts artwork on bgSubImage, or the main colour when it is null, and fades it in. The very
     * first artwork is shown at once without a fade. A null artwork also clears isFirstArtwork, so
     * later artwork fades in.
     */
    Runnable showSubBackgroundTask = new Runnable() {
        @Override
        public void run() {
            if (artwork == null) {
                isFirstArtwork = false;
                bgSubImage.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                bgSubImage.setImageResource(0);

            } else {
                if (isFirstArtwork) {
                    isFirstArtwork = false;

                    bgSubImage.setImageBitmap(artwork);
                    bgSubImage.setVisibility(View.VISIBLE);
                    return;
                } else {
                    bgSubImage.clearColorFilter();
                    bgSubImage.setImageBitmap(artwork);
                }
            }
            bgSubImage.setVisibility(View.VISIBLE);
            Animation fadeInBgAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
            bgSubImage.startAnimation(fadeInBgAnim);
        }
    };

    /**
     * Puts artwork on bgMainImage, or the main colour when it is null, then fades bgSubImage out
     * and hides it when the animation ends. Alternating with showSubBackgroundTask, each new
     * artwork goes to one image or the other.
     */
    Runnable showMainBackgroundTask = new Runnable() {
        @Override
        public void run() {
            if (artwork == null) {
                isFirstArtwork = false;
                bgMainImage.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                bgMainImage.setImageResource(0);
                Animation fadeOutBgAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                fadeOutBgAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubImage.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bgSubImage.startAnimation(fadeOutBgAnim);

            } else {
                bgMainImage.clearColorFilter();
                bgMainImage.setImageBitmap(artwork);
                Animation fadeOutBgAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                fadeOutBgAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubImage.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                try {
                    bgSubImage.startAnimation(fadeOutBgAnim);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Converts a time to a frame index, rounding to the nearest frame by adding 0.5 before
     * truncating. Example: 2.0 s at 44100 Hz with 1024 samples per frame gives 86.13 + 0.5 =
     * 86.63, so frame 86.
     */
    public int secondsToFrame(double seconds, int sampleRate, int samplesPerFrame) {
        return (int) (1.0 * seconds * sampleRate / samplesPerFrame + 0.5);
    }

    /**
     * Alternates between the two background tasks on each call, starting with the sub image.
     * removeCallbacks drops a still-queued run of the same task, so it runs once with the newest
     * artwork.
     */
    public void swapBackgroundImages() {
        if (showSubBackground) {
            showSubBackground = false;
            handler.removeCallbacks(showSubBackgroundTask);
            handler.post(showSubBackgroundTask);
        } else {
            showSubBackground = true;
            handler.removeCallbacks(showMainBackgroundTask);
            handler.post(showMainBackgroundTask);
        }
    }

    @Override
    public void onBackPressed() {
        // The ad manager is released before the activity goes away; the toolbar's back arrow also
        // reaches here through onBackClick.
        adManager.release();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Drawable highlightDrawable;
        // Record needs the record permission and does nothing without it. Type labels set
        // selectedType to the outputType code and highlight themselves. Save needs storage
        // permission before promptForName.
        switch (view.getId()) {
            case R.id.btn_record:
                if (!RingdroidPermissions.checkRecordPermission(this)) {
                    return;
                }
                startRecording();
                break;
            case R.id.textM:
                clearTypeHighlights();
                selectedType = 0;
                highlightDrawable = getResources().getDrawable(R.drawable.button_bg);
                musicTypeText.setBackground(highlightDrawable);
                break;
            case R.id.textR:
                clearTypeHighlights();
                selectedType = 3;
                highlightDrawable = getResources().getDrawable(R.drawable.button_bg_tim);
                ringtoneTypeText.setBackground(highlightDrawable);
                break;
            case R.id.textA:
                clearTypeHighlights();
                selectedType = 1;
                highlightDrawable = getResources().getDrawable(R.drawable.button_bg);
                alarmTypeText.setBackground(highlightDrawable);
                break;
            case R.id.textN:
                clearTypeHighlights();
                selectedType = 2;
                highlightDrawable = getResources().getDrawable(R.drawable.button_bg_tim);
                notificationTypeText.setBackground(highlightDrawable);
                break;
            case R.id.button_save:
                if (MusicUtils.checkStoragePermission(this)) {
                    promptForName();
                }
        }
    }

    /**
     * Build a file path that is not in use yet. The file name is made of the
     * letters and digits of the title; if a file with that name exists, a
     * number is appended and the check is repeated, up to 100 tries.
     *
     * @param title the text to turn into a filename
     * @param extension the extension of the file
     *
     * @return a free file path, or null if none was found
     */
    final String getUniqueOutputPath(CharSequence title, String extension) {
        // External storage root, made to end in a slash; outputType then picks a media/audio
        // folder under it, and 0 or any unlisted value lands in music.
        String base = Environment.getExternalStorageDirectory().getPath();
        if (!base.endsWith("/")) {
            base += "/";
        }
        String subdir;
        switch (outputType) {
            case 1:
                subdir = base + "media/audio/alarms/";
                break;
            case 2:
                subdir = base + "media/audio/notifications/";
                break;
            case 3:
                subdir = base + "media/audio/ringtones/";
                break;
            default:
                subdir = base + "media/audio/music/";
                break;
        }
        File dir = new File(subdir);
        dir.mkdirs();
        // If the folder cannot be created, base stays the storage root and the file goes there.
        if (dir.isDirectory()) {  // Make sure path is directory and it exists
            base = subdir;
        }

        String fileName = "";
        // Only letters and digits are kept, so the title 'My Song!' becomes 'MySong'. A title with
        // neither yields an empty name, giving paths such as '.m4a'.
        for (int i = 0; i < title.length(); i++) {
            if (Character.isLetterOrDigit(title.charAt(i))) {
                fileName += title.charAt(i);
            }
        }

        String result = null;
        int i = 0;
        // With i = 0 there is no suffix, so the tries run MySong.m4a, MySong1.m4a and so on up to
        // MySong99.m4a. If all 100 open, null is returned and SaveThread posts a no-filename
        // error.
        while (i < 100) {
            String testPath = base + fileName + ((i > 0) ? i : "") + extension;
            i++;
            try {
                RandomAccessFile file = new RandomAccessFile(new File(testPath), "r");
                // we found an existing file with this name. close it, fall through, try again.
                file.close();
                continue;
            } catch (Exception e) {
                // the file could not be opened, so this name is free.
                result = testPath;
                break;
            }
        }

        return result;
    }

    // Check the entered name and the chosen type, then save the recording
    private void promptForName () {

        // Set the OK message
        nameMessage = Message.obtain(new Handler() {
            // Runs on the main thread after sendToTarget, since the Handler is created here on
            // that thread. arg1 becomes outputType before saveRecording, so the folder and media
            // flags follow the selected type.
            public void handleMessage(Message response) {
                CharSequence title = (CharSequence) response.obj;
                if (title.equals("")) {
                    Toast.makeText(getApplicationContext(), "Please Input name", Toast.LENGTH_SHORT).show();
                    return;
                }
                outputType = response.arg1;
                saveRecording(title);
            }
        });
        // obj holds the EditText's live text, which becomes the title passed to saveRecording and
        // SaveThread.
        nameMessage.obj = nameEdit.getText();
        // An empty name stops here with a toast; matches("") is true only for the empty string.
        if (nameEdit.getText().toString().matches("")) {
            Toast.makeText(this, "Please enter a name", Toast.LENGTH_SHORT).show();
        } else {
            nameMessage.arg1 = selectedType;
            // 5 is the initial selectedType, meaning no type label has been tapped.
            if (nameMessage.arg1 != 5) {
                nameMessage.sendToTarget();
            } else {
                Toast.makeText(getApplicationContext(), "Please choose type audio", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startRecording() {

        // Record the new ringtone
        recordStartMillis = System.currentTimeMillis();
        // recordStartMillis is wall-clock time used for the saved duration; elapsedStartMillis is
        // monotonic and only spaces out timer updates.
        elapsedStartMillis = nowMillis();
        isRecording = true;
        isCancelled = false;

        // create the recording dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.progress_dialog_recording));
        builder.setCancelable(true);
        // Dismissing the dialog and the cancel button both stop the recording and mark it
        // cancelled, so the record thread finishes the activity.
        builder.setOnCancelListener(dialog -> {
            isRecording = false;
            isCancelled = true;
        });
        builder.setNegativeButton(
                getResources().getText(R.string.progress_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isRecording = false;
                        isCancelled = true;
                    }
                });
        builder.setPositiveButton(
                getResources().getText(R.string.progress_dialog_stop),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isRecording = false;
                        // Only the stop button sets recordStopMillis, which saveRecording
                        // subtracts for the duration. The label uses integer seconds, so 3700 ms
                        // shows 'Time: 3 s'.
                        recordStopMillis = System.currentTimeMillis();
                        recordTimeText.setText("Time: " + ((int)(recordStopMillis - recordStartMillis))/1000 + " s");
                    }
                });

        LayoutInflater inflater = getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.record_audio, null));
        recordDialog = builder.show();
        // The timer view belongs to the dialog's inflated layout, so it can only be found after
        // show().
        timerText = recordDialog.findViewById(R.id.record_audio_timer);

        final SoundFile.ProgressListener listener =
                new SoundFile.ProgressListener() {
                    public boolean reportProgress(double elapsedTime) {
                        long now = nowMillis();
                        // UI updates are posted only when more than 5 ms have passed since the
                        // last one, which limits runOnUiThread calls.
                        if (now - elapsedStartMillis > 5) {
                            recordedSeconds = elapsedTime;

                            // Display the recorded time in XX:XX format
                            RecordActivity.this.runOnUiThread(new Runnable() {
                                public void run () {
                                    // Splits the seconds into minutes and a remainder: 75.3 gives
                                    // '1:15.30' and 5.3 gives '0:05.30', with the seconds padded
                                    // to five characters.
                                    int minutes = (int) (recordedSeconds / 60);
                                    float seconds = (float) (recordedSeconds - (minutes * 60));
                                    timerText.setText(String.format("%d:%05.2f", minutes, seconds));
                                }
                            });

                            elapsedStartMillis = now;
                        }
                        // Returning isRecording lets the dialog's stop or cancel reach the
                        // recording loop on this thread.
                        return isRecording;
                    }
                };

        recordThread = new Thread() {
            public void run() {
                try {
                    // Runs on recordThread and keeps the result in the shared soundFile for
                    // saveRecording. A null result and an exception both end with a failure dialog
                    // posted to the main thread.
                    soundFile = SoundFile.record(listener);
                    if (soundFile == null) {
                        recordDialog.dismiss();
                        final Runnable runnable = new Runnable() {
                            public void run() {
                                showResultDialog(
                                        new Exception(),
                                        RecordActivity.this.getResources().getText(R.string.record_error));
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                } catch (final Exception e) {
                    recordDialog.dismiss();
                    e.printStackTrace();

                    lastError = e.toString();
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            showResultDialog(
                                    e,
                                    RecordActivity.this.getResources().getText(R.string.record_error));
                        }
                    };
                    handler.post(runnable);
                    return;
                }

                recordDialog.dismiss();

                // A cancelled recording ends the activity without saving; otherwise soundFile
                // stays set for a later save.
                if (isCancelled) {
                    finish();
                } else {
                    final Runnable runnable = new Runnable() {
                        public void run() {
                        }
                    };
                    handler.post(runnable);
                }
            }
        };

        recordThread.start();
    }

    private void saveRecording(CharSequence title) {

        // The duration of the recording, in seconds
        double duration = (recordStopMillis- recordStartMillis) / 1000.0;

        // soundFile is null until a recording succeeds, so saving before then only shows a toast.
        if (soundFile == null) {
            Toast.makeText(this, "Nothing to save.", Toast.LENGTH_SHORT).show();

        } else {
            // The range starts at frame 0, and endFrame is the measured duration converted by
            // secondsToFrame, so the clip spans the whole recording.
            int startFrame = secondsToFrame(0.0, soundFile.getSampleRate(), soundFile.getSamplesPerFrame());
            int endFrame = secondsToFrame(duration, soundFile.getSampleRate(), soundFile.getSamplesPerFrame());

            // Create an indeterminate progress dialog
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(R.string.progress_dialog_saving);
            progressDialog.setIndeterminate(true);
            // The spinner cannot be cancelled by the user; SaveThread dismisses it from the
            // background.
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Save the sound file in a background thread
            saveThread = new SaveThread(
                    this,
                    title,
                    startFrame,
                    endFrame,
                    (int)((duration - 0) + 0.5) * 1000);
            // The duration argument is rounded to whole seconds before scaling: 3.7 s becomes
            // (int)4.2 = 4, then 4000 ms.
            saveThread.start();
        }
    }

    /**
     * Monotonic milliseconds from nanoTime, unaffected by wall-clock changes; used only to space
     * out timer updates.
     */
    private long nowMillis() {
        return System.nanoTime() / 1000000;
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the system bars; the UI flags keep a stable layout with
        // immersive mode and a light navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decorView.setSystemUiVisibility(uiOptions);

        setContentView(R.layout.record_activity);
        // The application object is the app's Common, which gives loadArtwork the playback service
        // and the database helper.
        common = (Common) getApplicationContext();

        // Created on the main thread, so runnables posted from recordThread and SaveThread run
        // there.
        handler = new Handler();
        bgMainImage = findViewById(R.id.bg_main);
        bgSubImage = findViewById(R.id.bg_sub);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_record);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackClick(view));

        recordButton = findViewById(R.id.btn_record);
        musicTypeText = findViewById(R.id.textM);
        ringtoneTypeText = findViewById(R.id.textR);
        alarmTypeText = findViewById(R.id.textA);
        notificationTypeText = findViewById(R.id.textN);
        nameEdit = findViewById(R.id.name_audio);
        saveButton = findViewById(R.id.button_save);
        recordTimeText = findViewById(R.id.time_record);

        musicTypeText.setOnClickListener(this);
        ringtoneTypeText.setOnClickListener(this);
        alarmTypeText.setOnClickListener(this);
        notificationTypeText.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);

        adManager.init(this);
        // Runs after handler and both background views exist, because the artwork result is passed
        // to swapBackgroundImages, which uses them.
        loadArtwork();

    }

}
