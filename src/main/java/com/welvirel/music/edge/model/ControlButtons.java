/*
 * Binds on-screen playback and edit-mode controls to touch handling. Each binder installs a
 * listener that scales the view up to 1.3 on press and back to 1 on release, both with the damped
 * cosine easing, and acts on its string id only on release. Edit-mode ids become broadcasts.
 * Playback ids become intents to the music service, and shuffle and repeat also update the shared
 * Preferences and the icon. updateRepeatIcon reads the stored repeat mode and is called again
 * after a repeat tap so the icon follows the new mode.
 */
package com.welvirel.music.edge.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.services.MusicService;

public class ControlButtons{
    /**
     * Maps the stored repeat mode to a drawable: 0 shows repeat_off, 1 shows repeat, and 2 and 3
     * both show repeat_once. Any other nonzero value leaves the image unchanged. The preference is
     * read again for each comparison.
     */
    public static void updateRepeatIcon(ImageView imageView){
        if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) != 0){
            if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 2){
                imageView.setImageResource(R.drawable.repeat_once);
            } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 1){
                imageView.setImageResource(R.drawable.repeat);
            } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 3) {
                imageView.setImageResource(R.drawable.repeat_once);
            }
        } else {
            imageView.setImageResource(R.drawable.repeat_off);
        }
    }
    /**
     * shuffleOn chooses between the shuffle on and off drawables; it does not read or write the
     * shuffle preference.
     */
    private static void updateShuffleIcon(ImageView imageView,boolean shuffleOn,Context context){
        if (shuffleOn){
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.shuff_on));
        }else{
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.shuff_off));
        }
    }
    /**
     * Makes a container act as an edit-mode button. On release it broadcasts an action chosen by
     * id, compared ignoring case. An id outside the seven known ones still animates but sends
     * nothing. The press time and position are kept only for the debug log.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void bindEditModeTouch(final View layoutView, final Context context , final String id){
        final Interpolator interpolator = new DampedCosineInterpolator();
        layoutView.setOnTouchListener(new View.OnTouchListener() {
            long downTime;
            private float downX, downY;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        Log.d("LayoutClickAnimation", "t1 " + downTime+"x1 = "+downX+" y1= " + downY);
                        // With the overshooting interpolator, the scale peaks near 1 + 0.3 × 1.31
                        // ≈ 1.39 about 55 ms into the 100 ms grow. A new animate() call on the
                        // same properties replaces a grow still in progress.
                        layoutView.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100).setInterpolator(interpolator);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // From 1.3, the same easing dips the scale to roughly 1.3 − 0.3 × 1.31 ≈
                        // 0.91 before it settles toward 1.
                        layoutView.animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(interpolator);
                        // One intent is shared by all the id checks; the ids differ, so at most
                        // one branch sets an action and sends it.
                        Intent intent = new Intent();
                        if(id.equalsIgnoreCase("bot_play")){
                            intent.setAction("EDIT_MODE_PLAY");
                            context.sendBroadcast(intent);
                        }
                        if(id.equalsIgnoreCase("bot_add")){
                            intent.setAction("EDIT_MODE_ADD");
                            context.sendBroadcast(intent);
                        }
                        if(id.equalsIgnoreCase("bot_share")){
                            intent.setAction("EDIT_MODE_SHARE");
                            context.sendBroadcast(intent);
                        }
                        if(id.equalsIgnoreCase("bot_delete")){
                            intent.setAction("EDIT_MODE_DELETE");
                            context.sendBroadcast(intent);
                        }
                        if(id.equalsIgnoreCase("bot_remove")){
                            intent.setAction("EDIT_MODE_REMOVE");
                            context.sendBroadcast(intent);
                        }
                        if(id.equalsIgnoreCase("bot_rename")){
                            intent.setAction("EDIT_MODE_RENAME");
                            context.sendBroadcast(intent);
                        }
                        if(id.equalsIgnoreCase("bot_edit_tag")){
                            intent.setAction("EDIT_MODE_TAG");
                            context.sendBroadcast(intent);
                        }
                        break;
                    }
                }
                // Returning true for every event, moves included, keeps the gesture on this view
                // and skips the view's own touch handling, so an OnClickListener set on it would
                // not fire.
                return true;
            }
        });
    }
    /**
     * Makes an image act as a playback control. On release, next, previous and playpause start the
     * music service with a fixed action. shuff and repeat flip or cycle their stored mode and then
     * notify the service. openactivity asks the edge MainService to open the activity, and
     * addfavorite toggles the current song's favorite state. Ids match ignoring case, and unknown
     * ids only animate.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void bindControlTouch(final ImageView imageView, final Context context , final String id){
        final Interpolator interpolator = new DampedCosineInterpolator();
        imageView.setOnTouchListener(new View.OnTouchListener() {
            long downTime;
            private float downX, downY;


            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        Log.d("LayoutClickAnimation", "t1 " + downTime+"x1 = "+downX+" y1= " + downY);
                        imageView.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100).setInterpolator(interpolator);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        imageView.animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(interpolator);
                        if(id.equalsIgnoreCase("next")){
                            Intent intent = new Intent(context,MusicService.class);
                            intent.setAction("com.welvirel.tl.audioplayer.edgemusic.action.NEXT");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(intent);
                        }
                        if(id.equalsIgnoreCase("previous")){
                            Intent intent = new Intent(context,MusicService.class);
                            intent.setAction("com.welvirel.tl.audioplayer.edgemusic.action.PREVIOUS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(intent);
                        }
                        if(id.equalsIgnoreCase("playpause")){
                            Intent intent = new Intent(context,MusicService.class);
                            // The same PAUSE action is sent on every tap, whatever the current
                            // playback state.
                            intent.setAction("com.welvirel.tl.audioplayer.edgemusic.action.PAUSE");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(intent);
                        }
                        if(id.equalsIgnoreCase("shuff")){
                            // 0 counts as shuffle off, so any nonzero stored value is treated as
                            // on and this tap turns it off. The intent goes out first, then the
                            // icon changes, and the preference flips last.
                            if(Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE,0) == 0){
                                Intent intent = new Intent(context, MusicService.class);
                                intent.setAction("ACTION_SHUFF");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startService(intent);
                                updateShuffleIcon(imageView,true,context);
                                Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE,1);
                            }else {
                                Intent intent = new Intent(context, MusicService.class);
                                intent.setAction("ACTION_SHUFF_OFF");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startService(intent);
                                updateShuffleIcon(imageView,false,context);
                                Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE,0);
                            }
                        }
                        if (id.equalsIgnoreCase("repeat")){
                            // cycles 0 -> 1 -> 2 -> 0; mode 3 is cleared and reset to 0
                            Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
                            // Values outside 0 to 3 are left as they are, yet ACTION_REPEAT is
                            // still sent and the icon refreshed. Mode 3 casts context to Common to
                            // reach the service, so any other context type throws
                            // ClassCastException there.
                            if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 0) {
                                Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE,1);
                            }else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 1){
                                Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE,2);
                            }else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 2){
                                Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE,0);
                            }else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 3){
                                ((Common)context).getService().clearStopMode();
                                Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE,0);
                            }
                            // The preference is written before ACTION_REPEAT goes out and before
                            // updateRepeatIcon reads it back, so the icon reflects the new mode.
                            Intent intent = new Intent(context, MusicService.class);
                            intent.setAction("ACTION_REPEAT");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(intent);
                            updateRepeatIcon(imageView);
                        }
                        if(id.equalsIgnoreCase("openactivity")){
                            // This intent targets the edge MainService rather than MusicService
                            // and carries no task flag.
                            Intent intent = new Intent(context,MainService.class);
                            intent.setAction("OPEN_ACTIVITY");
                            context.startService(intent);
                        }
                        if(id.equalsIgnoreCase("addfavorite")){
                            // is_love stays false if any step in the try throws, and the
                            // UPDATE_FAVORITE_UI intent is still sent with that value.
                            boolean is_love = false;
                            try {
                                // Requires context to be the Common application with a service
                                // that has a current song; any failure here lands in the catch
                                // below.
                                Common app =(Common)context;
                                app.getDatabaseHelper().toggleFavorite(((Common) context).getService().getCurrentSong());
                                // The favorite state is read back after the toggle, so is_love
                                // holds the state the toggle just produced.
                                is_love =app.getDatabaseHelper().isFavorite(((Common) context).getService().getCurrentSong().id);
                                if (is_love) {
                                    imageView.setImageResource(R.drawable.no_love);
                                } else {
                                    imageView.setImageResource(R.drawable.love);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(context,MainService.class);
                            intent.setAction("UPDATE_FAVORITE_UI");
                            intent.putExtra("is_love",is_love);
                            // The same intent, carrying is_love, is both delivered to MainService
                            // and broadcast.
                            context.startService(intent);
                            context.sendBroadcast(intent);
                        }
                        break;
                    }
                }
                return true;
            }
        });
    }
}
