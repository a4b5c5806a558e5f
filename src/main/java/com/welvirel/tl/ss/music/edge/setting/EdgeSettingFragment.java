/*
 * Builds the settings screen for the edge panel, notification service, sleep timer and several
 * tool shortcuts, and keeps its two switches in step with string flags stored through PrefsHelper.
 * onCreateView registers a broadcast receiver, reads the stored flags into the switches and only
 * then attaches their listeners. The listeners write the flags back and start or stop MainService
 * with action strings. A Handler-driven countdown mirrors the sleep timer that MainService keeps,
 * and the overlay-permission request returns through onActivityResult with request code 1993. Row
 * clicks are routed through one onClick switch, and most launches go through an AdManager that is
 * created in onResume.
 */
package com.welvirel.tl.ss.music.edge.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import androidx.fragment.app.Fragment;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.main.scanMusic.ScanMusicLibrary;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.songCutter.activities.RecordActivity;
import com.welvirel.tl.ss.music.songCutter.activities.RingdroidSelectActivity;
import com.welvirel.tl.ss.music.ads.AdManager;
import com.welvirel.tl.ss.music.image.ImageUtils;
import com.welvirel.tl.ss.music.system.OverlayPermission;

/**
 * Serves as the click listener for every row and the scroll button, so each clickable view id
 * needs a case in onClick.
 */
public class EdgeSettingFragment extends Fragment implements  View.OnClickListener {
    ScrollView mainScrollView;
    ImageView fullScrollButton;
    public SwitchCompat edgeSwitch;
    public SwitchCompat notiSwitch;
    RelativeLayout edgeSettingLayout;
    RelativeLayout eqLayout;
    RelativeLayout sleepLayout;
    RelativeLayout libLayout;
    RelativeLayout songCutLayout;
    RelativeLayout recordLayout;
    RelativeLayout fadeLayout;
    RelativeLayout lockLayout;
    RelativeLayout adsLayout;
    RelativeLayout policyLayout;
    RelativeLayout feedbackLayout;
    RelativeLayout rateLayout;
    RelativeLayout shareLayout;
    RelativeLayout problemLayout;

    View rootView;
    private TextView timerText;

    Common application;

    /**
     * Seconds left on the local sleep countdown, as shown in the dialog. It is set from the seek
     * bar or copied from MainService.remainingPauseSeconds.
     */
    private int remainingSeconds;
    /**
     * Created in onCreateView and used only to schedule countdownTask on the thread that created
     * it.
     */
    private Handler handler;
    // Ticks once per second; pauses playback when the sleep timer reaches zero.
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            remainingSeconds--;
            if (timerText != null)
                timerText.setText(MusicUtils.formatDuration(getContext(), remainingSeconds));
            handler.postDelayed(this, 1000);
            if (remainingSeconds <= 0) {
                if (application.isServiceRunning()) {
                    application.getService().pause();
                }
                Toast.makeText(getContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Runs as the notiSwitch listener and persists the state as the string "true" or "false".
     * Turning it off sends a plain NOTI_SERVICE broadcast, while turning it on starts MainService
     * with that action, so the two directions reach different receivers. It also runs when
     * onServiceToggled or the update receiver changes notiSwitch, because those changes happen
     * outside this listener.
     */
    private void setNotiServiceEnabled(CompoundButton buttonView, boolean isChecked){
        if(!isChecked){
            notiSwitch.setChecked(false);
            PrefsHelper.putString(getContext(), "NOTI_SERVICE", "false");
            Intent intent = new Intent();
            intent.setAction("NOTI_SERVICE");
            getActivity().sendBroadcast(intent);
        }else{
            notiSwitch.setChecked(true);
            PrefsHelper.putString(getContext(), "NOTI_SERVICE", "true");
            Intent intent = new Intent(getContext(), MainService.class);
            intent.setAction("NOTI_SERVICE");
            getActivity().startService(intent);
        }
    }

    /**
     * Stops the local ticking and zeroes the count, then sends -1 to MainService under
     * INTENT_SET_TIME instead of a second count. The dialog dismisses itself because this is bound
     * to a standard dialog button.
     */
    private void cancelSleepTimer(DialogInterface dialog, int which){
        handler.removeCallbacks(countdownTask);
        remainingSeconds = 0;
        Intent intent = new Intent(getContext(), MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", -1);
        getContext().startService(intent);
    }

    /**
     * Converts the chosen minutes to seconds: 15 on the seek bar gives 900, and the first tick
     * after one second shows 899. A seek bar left at 0 sends 0 to the service, and the task then
     * reaches -1 on its first tick and pauses playback at once.
     */
    private void startSleepTimer(SeekBar seekBar, DialogInterface dialog, int which) {
        remainingSeconds = seekBar.getProgress() * 60;
        handler.postDelayed(countdownTask, 1000);
        Intent intent = new Intent(getContext(), MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", remainingSeconds);
        getContext().startService(intent);
        dialog.dismiss();
    }

    /**
     * Show-on-lock can only be saved as true while the stored SERVICE_ON flag is "true". Otherwise
     * the flag is forced to false and a long toast explains the requirement, even though the
     * switch was checked.
     */
    private void saveShowOnLock(Switch switchShowOnLock, DialogInterface dialog, int which) {
        if (switchShowOnLock.isChecked()) {
            String current_on_off = PrefsHelper.getString(getContext(), "SERVICE_ON");
            if(!current_on_off.equalsIgnoreCase("true")){
                Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK,false);
                Toast.makeText(getContext(),getResources().getString(R.string.lock_need_guide),Toast.LENGTH_LONG).show();

            }else {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK,true);
            }


        } else {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK,false);
        }
        dialog.dismiss();
    }

    /**
     * Shows a fixed, view-only help layout with a single button that dismisses it.
     */
    private void showProblemDialog(){
        View viewDialog = View.inflate(getContext(), R.layout.common_problem_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
        builder.setView(viewDialog);
        builder.create();
        builder.show();
    }

    /**
     * Starts the switch from the stored fade flag, with false as the default, and writes the
     * switch state back only when OK is pressed. Dismissing any other way keeps the old value.
     */
    private void showFadeVolumeDialog(){
        View viewDialog = View.inflate(getContext(), R.layout.fade_volume_dialog, null);
        Switch switchFade = viewDialog.findViewById(R.id.button_fade_effect);
        switchFade.setChecked(Preferences.getInstance().getBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setPositiveButton(R.string.ok_caps, (dialog, which) -> {
            if (switchFade.isChecked()) {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, true);
            } else {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.FADE_VOLUME_EFFECT, false);
            }
            dialog.dismiss();
        });
        builder.setView(viewDialog);
        builder.create();
        builder.show();
    }

    /**
     * Mirrors showFadeVolumeDialog, but saving goes through saveShowOnLock so the service-on rule
     * is applied.
     */
    private void showLockScreenDialog() {
        View viewDialog = View.inflate(getContext(), R.layout.lock_screen_dialog, null);
        Switch switchShowOnLock = viewDialog.findViewById(R.id.button_lock_screen);
        switchShowOnLock.setChecked(Preferences.getInstance().getBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setPositiveButton(R.string.ok_caps, (dialog, which) -> saveShowOnLock(switchShowOnLock, dialog, which));
        builder.setView(viewDialog);
        builder.create();
        builder.show();
    }

    /**
     * Called before the switch listeners are attached, so the setChecked calls here only show the
     * stored state and start or stop no service.
     */
    private void initSwitches() {
        String current_first_time = PrefsHelper.getString(getContext(), "fist_time_use");
        // Seeds the edge defaults once. After the first pass the marker holds "false", so this
        // block is skipped on later calls.
        if (current_first_time.equalsIgnoreCase("")) {
            PrefsHelper.putString(getContext(), "fist_time_use", "false");
            PrefsHelper.putInt(getContext(), "SET_EDGE_HEIGHT", 100);
            PrefsHelper.putInt(getContext(), "SET_EDGE_WIDTH", 14);
            // The default vertical position is a quarter of the real screen height, so a 2400 px
            // tall screen stores 600.
            PrefsHelper.putInt(getContext(), "SET_EDGE_POS", ImageUtils.getRealScreenSize(getContext()).y / 4);

            PrefsHelper.putString(getContext(), "SET_EDGE_DIRECTION", "right");
        }

        // Any stored value other than a case-insensitive "true" shows the switch as off.
        String current_on_off = PrefsHelper.getString(getContext(), "SERVICE_ON");
        if (current_on_off.equalsIgnoreCase("true")) {
            edgeSwitch.setChecked(true);
        } else edgeSwitch.setChecked(false);



        String current_on_off_notification = PrefsHelper.getString(getContext(), "NOTI_SERVICE");

        if (current_on_off_notification.equalsIgnoreCase("true")) notiSwitch.setChecked(true);
        else notiSwitch.setChecked(false);
    }

    /**
     * Calling setChecked on edgeSwitch from inside this listener does not re-enter it: the switch
     * skips its listener while that is running. So when overlay permission is missing, the switch
     * is only unchecked and the off branch below does not run.
     */
    private void onServiceToggled(CompoundButton buttonView, boolean isChecked){

        if (isChecked) {
            if (!OverlayPermission.canDrawOverlays(getContext())) {
                showPermissionDialog();
                edgeSwitch.setChecked(false);
            } else {
                PrefsHelper.putString(getActivity(), "SERVICE_ON", "true");
                edgeSwitch.setChecked(true);
                notiSwitch.setChecked(true);
                getActivity().startService(new Intent(getContext(), MainService.class));
            }
        } else {
            edgeSwitch.setChecked(false);
            PrefsHelper.putString(getActivity(), "SERVICE_ON", "false");
            getActivity().stopService(new Intent(getContext(), MainService.class));
            notiSwitch.setChecked(false);
        }
    }

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it lives as long as the
     * fragment's view.
     */
    BroadcastReceiver updateReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception in this block is only printed. If it happens before inflation, rootView is
        // still null and null is returned as the view.
        try {
            updateReceiver = new SettingUpdateReceiver();
            IntentFilter filterUpdate = new IntentFilter();
            filterUpdate.addAction("ACTION_UPDATE_SETTING_UI");
            filterUpdate.addAction("ACTION_RESTART_APP");
            // Both actions are handled by SettingUpdateReceiver.
            getActivity().registerReceiver(updateReceiver, filterUpdate);

            rootView = inflater.inflate(R.layout.setting_edge_service_transparent, container, false);
            notiSwitch = rootView.findViewById(R.id.noti_btn_switch);
            String current_on_off_notification = PrefsHelper.getString(getContext(), "NOTI_SERVICE");

            notiSwitch.setChecked(current_on_off_notification.equals("true"));

            edgeSwitch = rootView.findViewById(R.id.enable_tools);
            // initSwitches must run before the two listeners below. Otherwise restoring the stored
            // state would fire them and start or stop MainService.
            initSwitches();
            // From here on, any setChecked on either switch that changes its state runs its
            // handler, including calls from the receiver and from onActivityResult.
            edgeSwitch.setOnCheckedChangeListener(this::onServiceToggled);
            notiSwitch.setOnCheckedChangeListener(this::setNotiServiceEnabled);

            application = (Common) getContext().getApplicationContext();
            // The Handler is created after the listeners, but no listener uses it, so it exists
            // before any sleep-timer dialog can be opened.
            handler = new Handler();


            mainScrollView = rootView.findViewById(R.id.main_scroll_view);
            fullScrollButton = rootView.findViewById(R.id.full_scroll);
            fullScrollButton.setOnClickListener(this);

            edgeSettingLayout = rootView.findViewById(R.id.edge_setting_layout);
            eqLayout = rootView.findViewById(R.id.eq_layout);
            sleepLayout = rootView.findViewById(R.id.sleep_layout);
            libLayout = rootView.findViewById(R.id.lib_layout);
            songCutLayout = rootView.findViewById(R.id.songcut_layout);
            recordLayout = rootView.findViewById(R.id.record_layout);
            fadeLayout = rootView.findViewById(R.id.fade_layout);
            lockLayout = rootView.findViewById(R.id.lock_layout);
            adsLayout = rootView.findViewById(R.id.ads_layout);
            policyLayout = rootView.findViewById(R.id.policy_layout);
            feedbackLayout = rootView.findViewById(R.id.feedback_layout);
            rateLayout = rootView.findViewById(R.id.rate_layout);
            shareLayout = rootView.findViewById(R.id.share_layout);
            problemLayout = rootView.findViewById(R.id.problem_layout);

            edgeSettingLayout.setOnClickListener(this);
            eqLayout.setOnClickListener(this);
            sleepLayout.setOnClickListener(this);
            libLayout.setOnClickListener(this);
            songCutLayout.setOnClickListener(this);
            recordLayout.setOnClickListener(this);
            fadeLayout.setOnClickListener(this);
            lockLayout.setOnClickListener(this);
            adsLayout.setOnClickListener(this);
            policyLayout.setOnClickListener(this);
            feedbackLayout.setOnClickListener(this);
            rateLayout.setOnClickListener(this);
            shareLayout.setOnClickListener(this);
            problemLayout.setOnClickListener(this);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending tick so the countdown does not go on running, or reading getContext,
        // after the fragment is destroyed.
        handler.removeCallbacks(countdownTask);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so the same receiver object must still be
        // in updateReceiver here.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The overlay settings screen returns no result code: the permission itself is checked.
        if (requestCode == 1993 && OverlayPermission.canDrawOverlays(getContext())) edgeSwitch.setChecked(true);
    }


    /**
     * Chooses the dialog from the static MainService.remainingPauseSeconds. A positive value means
     * a timer is already running, so the remaining-time view is shown; otherwise the set-time view
     * with a seek bar is shown.
     */
    public void showSleepTimerDialog() {

        if (MainService.remainingPauseSeconds > 0) {
            // Clearing first keeps a single ticking chain. Two chains would take away two seconds
            // per real second.
            handler.removeCallbacks(countdownTask);
            remainingSeconds = MainService.remainingPauseSeconds;
            // post runs the first tick at once, so a service value of 120 shows 119 right away and
            // then counts down each second.
            handler.post(countdownTask);

            View viewInflated =
                    getLayoutInflater().inflate(R.layout.dialog_timer, null);
            LinearLayout mSetTimeLayout = viewInflated.findViewById(R.id.settime_layout);
            mSetTimeLayout.setVisibility(View.GONE);
            LinearLayout layout_time_count = viewInflated.findViewById(R.id.time_count_layout);
            layout_time_count.setVisibility(View.VISIBLE);
            LinearLayout mServiceLayout = viewInflated.findViewById(R.id.button_on_service);
            mServiceLayout.setVisibility(View.GONE);


            timerText = viewInflated.findViewById(R.id.text_view_timer_dialog);


            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(viewInflated);
            // Stop both cancels the local countdown and tells MainService to cancel its own timer.
            builder.setPositiveButton(R.string.stop, (dialog, which) -> cancelSleepTimer(dialog, which));

            // The empty handler just closes the dialog, and the countdown goes on running in the
            // background.
            builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
            });
            builder.show();

        } else {
            // In this branch timerText is not reassigned, so countdownTask may still write to the
            // view of an earlier dialog or skip the update while it is null.
            View viewInflated = getLayoutInflater().inflate(R.layout.dialog_set_timer, null);
            SeekBar seekBarSetTimeSleep = viewInflated.findViewById(R.id.seekbar_set_time_sleep);
            final TextView mText = viewInflated.findViewById(R.id.title);
            seekBarSetTimeSleep .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The title changes only when the progress changes, so before the first move
                    // it shows the layout's own text.
                    mText.setText("Set time pause: " + progress + " min");
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(viewInflated);
            // The minutes are read from the seek bar when OK is pressed, not when it is dragged.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> startSleepTimer(seekBarSetTimeSleep, dialog, which));
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
            builder.show();


        }

    }

    /**
     * Both paths start the overlay settings screen with request code 1993, which onActivityResult
     * matches.
     */
    public void showPermissionDialog() {
        // Only on API 23 is an explanatory dialog shown first, and the settings screen opens only
        // if OK is pressed there. Any exception while building that dialog is ignored, so nothing
        // is shown.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), R.style.AlertDialogStyle);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(getResources().getString(R.string.request_permission));
                builder.setMessage(getResources().getString(R.string.request_permission_android6));
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(
                                OverlayPermission.createPermissionIntent(getContext(), getActivity().getPackageName()), 1993);

                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
            } catch (Exception e) {
            }
        } else {
            // On every other API level the settings screen opens directly, with no prior
            // explanation.
            startActivityForResult(
                    OverlayPermission.createPermissionIntent(getContext(), getActivity().getPackageName()), 1993);

        }
    }

    /**
     * The try block keeps a missing handler for VIEW intents, such as a device with no browser,
     * from crashing the screen.
     */
    public void openPolicy() {
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://policy.example/privacy")));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class, so it reads the fragment's switches and activity directly. It assumes the
     * fragment is still attached when a broadcast arrives, and any exception is printed and
     * dropped.
     */
    class SettingUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Reloads both switches from the stored flags. If a value differs, the attached
                // listener runs and writes the same flag back, starting or stopping the matching
                // service.
                if (action != null && action.equalsIgnoreCase("ACTION_UPDATE_SETTING_UI")) {
                    String current_on_off = PrefsHelper.getString(getContext(), "SERVICE_ON");
                    if (current_on_off.equalsIgnoreCase("true")) {
                        edgeSwitch.setChecked(true);
                    } else edgeSwitch.setChecked(false);

                    String current_on_off_notification = PrefsHelper.getString(getContext(), "NOTI_SERVICE");

                    if (current_on_off_notification.equalsIgnoreCase("true")) notiSwitch.setChecked(true);
                    else notiSwitch.setChecked(false);
                } else if (action != null && action.equalsIgnoreCase("ACTION_RESTART_APP")) {
                    // Sets the first-launch preference to true before relaunching, so the next
                    // start is treated as a first launch.
                    Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, true);
                    // getLaunchIntentForPackage may return null, and the NullPointerException from
                    // addFlags would then be caught below, so no restart happens.
                    Intent restartIntent = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    getActivity().finish();
                    // NEW_TASK is required because the receiver context may not be an Activity.
                    // The current activity is finished first, so the launch opens a fresh task.
                    context.startActivity(restartIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaced with a new instance on every onResume. onClick reads it for the screen launches.
     */
    private AdManager navigator;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.full_scroll:
                mainScrollView.fullScroll(View.FOCUS_DOWN);
                break;
            case R.id.edge_setting_layout:
                // The custom edge settings can only be opened while the edge switch shows on.
                // Otherwise only a toast is shown.
                if(edgeSwitch.isChecked()){
                    Intent intent = new Intent(getContext(), EdgeCustomSetting.class);
                    // navigator is assigned only in onResume, so these launches rely on that having run
                    // before any click.
                    navigator.launch(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }else{
                    Toast.makeText(getContext(), R.string.noti_open_edge_setting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.eq_layout:
                navigator.launch(new Intent(getContext(), EqualizerActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case R.id.sleep_layout:
                showSleepTimerDialog();
                break;
            case R.id.lib_layout:
                navigator.launch(new Intent(getContext(), ScanMusicLibrary.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case R.id.songcut_layout:
                Intent intent = new Intent(getContext(), RingdroidSelectActivity.class);
                navigator.launch(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case R.id.record_layout:
                navigator.launch(new Intent(getContext(), RecordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case R.id.fade_layout:
                showFadeVolumeDialog();
                break;
            case R.id.lock_layout:
                showLockScreenDialog();
                break;
            // These three cases cast the host activity, so the fragment must sit inside
            // SSmusicActivity or a ClassCastException is thrown.
            case R.id.ads_layout:
                ((SSmusicActivity) getActivity()).showRemoveAdsDialog();
                break;
            case R.id.policy_layout:
                openPolicy();
                break;
            case R.id.feedback_layout:
                ((SSmusicActivity) getActivity()).showFeedbackDialog();
                break;
            case R.id.rate_layout:
                ((SSmusicActivity) getActivity()).showRateDialog();
                break;
            case R.id.share_layout:
                // Shares a plain-text store link built from this app's package name and starts the
                // chooser directly, without going through navigator.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
                startActivity(share);
                break;
            case R.id.problem_layout:
                showProblemDialog();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Creating the manager here ties navigator to the current context each time the fragment
        // returns to the foreground.
        navigator = new AdManager(getContext());
    }
}
