/*
 * Shows full-screen interstitial ads before opening another screen, and adds banner ads into a
 * layout, using ad unit IDs from the remote config held by ConfigManager. The interstitial, the
 * pending navigation target, the last close time and the click history are static, so every
 * AdManager instance shares one ad and one throttle. Only the context used for navigation belongs
 * to each instance, and preloadInterstitial sets it. Navigation goes through showInterstitial or
 * showInterstitialIntent: when the ad may be shown, the target is stored and opened from
 * onAdClosed; otherwise the target opens at once and a new ad is requested. Three ad clicks within
 * a minute store a timestamp in Preferences, and that timestamp stops new ad requests for 24
 * hours.
 */
package com.welvirel.tl.ss.music.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.query.Preferences;

public class AdManager extends AdsBase {
    /**
     * Shared by all instances. It stays null until prepareInterstitial finds valid IDs, and
     * release sets it back to null.
     */
    private static InterstitialAd interstitial;
    /**
     * Set only when showInterstitial actually shows the ad; onAdClosed opens it unless an intent
     * is pending.
     */
    private static Class nextActivity;
    private static Intent pendingIntent;
    /**
     * True only while an intent-based show is on screen, which makes onAdClosed choose
     * pendingIntent over nextActivity.
     */
    private static boolean showPendingIntent;
    /**
     * timeDelay is read from "time_delay" on every show call. An ad is shown only when more than
     * timeDelay ms have passed since lastAdShownTime, e.g. a delay of 30000 with the last close 10
     * s ago skips the ad.
     */
    private static long lastAdShownTime, timeDelay;
    /**
     * Next write slot in clickTimes, shared by the interstitial listener and every banner
     * listener.
     */
    private static int clickCount = 0;
    private Context context;
    /**
     * Click timestamps; only slots 0 to 98 are written because the count resets on reaching 99.
     */
    private static long[] clickTimes = new long[100];

    public AdManager(Context context) {
        this.context = context;
    }

    /**
     * Leaves context null until init or preloadInterstitial supplies one.
     */
    public AdManager() {
    }

    /**
     * Takes the context that later navigation starts from, holds the remote config if none is held
     * yet, and prepares the interstitial.
     */
    public void init(Context context){
        // Sets the config only when none is held, so repeated init calls keep the first config
        // object.
        if (ConfigManager.getInstance().getConfig() == null)
            ConfigManager.getInstance().setConfig(FirebaseRemoteConfig.getInstance());
        preloadInterstitial(context);
    }

    /**
     * resume and attach re-run init with the new context; detach and onBackPressed drop the
     * interstitial.
     */
    public void resume(Context context){
        init(context);
    }

    public void attach(Context context){
        init(context);
    }

    public void detach(){
        release();
    }

    public void onBackPressed(){
        release();
    }

    /**
     * Opens the screen after the interstitial, if one is shown.
     */
    public void openActivity(Class gotoActivity){
        showInterstitial(gotoActivity);
    }

    /**
     * handleIntent and launch are aliases that both route to showInterstitialIntent.
     */
    public void handleIntent(Intent intent){
        showInterstitialIntent(intent);
    }

    public void launch(Intent intent){
        showInterstitialIntent(intent);
    }


    /**
     * Creates the shared ad once, when both IDs are valid; unless throttled, it then installs a
     * listener and requests a load. Each call replaces the listener, so the close callback
     * navigates with the context of whichever instance called last.
     */
    private void prepareInterstitial() {
        // check and create new instance of interstitial
        if (interstitial == null){
            String idApp = ConfigManager.getInstance().getConfig().getString("music1_id_app");
            MobileAds.initialize(Common.getContext(), idApp);
            Log.d("CreateAds", "idApp = " + idApp);

            String idFull = ConfigManager.getInstance().getConfig().getString("music1_id_full");
            Log.d("CreateAds", "idFull = " + idFull);

            // With either ID equal to "000" (case ignored), no ad is created and interstitial
            // stays null, so a later call tries again.
            if(idApp.equalsIgnoreCase("000") || idFull.equalsIgnoreCase("000")){
                Log.d("CreateAds", "ADS CAN'T LOAD FIREBASE CONFIG");
                return;
            }
            interstitial = new InterstitialAd(Common.getContext());
            interstitial.setAdUnitId(idFull);
        }
        // check if user exceed require for clicks number ADS in 24h
        if(System.currentTimeMillis() - Preferences.getInstance().getLong("key_count_click_ads", 0) < 86_400_000) return;
        // request interstitial new ads
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Recorded at close, so the time_delay window starts when the user dismisses the
                // ad.
                lastAdShownTime = System.currentTimeMillis();
                if (showPendingIntent) {
                    // The flag is cleared before navigating, so a later class-based show is not
                    // sent to the old intent.
                    showPendingIntent = false;
                    startIntent(pendingIntent);
                } else startActivityClass(nextActivity);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // Worked example: clicks at 0 s, 20 s and 50 s fill slots 0 to 2; slot 2 minus
                // slot 0 is 50,000 ms, which is ≤ 60,000, so the throttle timestamp is stored.
                if (clickCount == 99) clickCount = 0;
                clickTimes[clickCount] = System.currentTimeMillis();

                if(clickCount >= 2)
                if(clickTimes[clickCount] - clickTimes[clickCount - 2] <= 60_000)
                    Preferences.getInstance().putLong("key_count_click_ads", System.currentTimeMillis());
                clickCount++;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });

        String msg;
        // An ad that is already loaded is kept rather than requested again.
        if (interstitial.isLoaded()){
            msg = "The interstitial isLoaded";
        }else {
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice("5DC4578BEA97CD5D96C4F2141B8EEA8F");
            AdRequest adRequest = builder.build();
            interstitial.loadAd(adRequest);
            msg = "loadAd";
        }
        Log.d("CreateAds", msg);
    }

    /**
     * Stores the context first, so the listener created in prepareInterstitial navigates with it.
     */
    public void preloadInterstitial(Context context){
        this.context = context;
        prepareInterstitial();
    }

    /**
     * Applies the same 24-hour throttle and ID checks as the interstitial, then adds a new banner
     * into the activity's ads_view container. Any failure, such as an activity without that view,
     * is printed and ignored.
     */
    public void showBanner(Activity activity){
        try {
            if(System.currentTimeMillis() - Preferences.getInstance().getLong("key_count_click_ads", 0) < 86_400_000) return;
            String idApp = ConfigManager.getInstance().getConfig().getString("music1_id_app");
            MobileAds.initialize(Common.getContext(), idApp);
            Log.d("CreateAds", "idApp = " + idApp);
            String idBanner = ConfigManager.getInstance().getConfig().getString("music1_id_banner");
            Log.d("CreateAds", "idBanner = " + idBanner);
            if(idApp.equalsIgnoreCase("000") || idBanner.equalsIgnoreCase("000")){
                Log.d("CreateAds", "ADS CAN'T LOAD FIREBASE CONFIG");
                return;
            }

            LinearLayout layout = activity.findViewById(R.id.ads_view);

            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(idBanner);
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice("5DC4578BEA97CD5D96C4F2141B8EEA8F");
            AdRequest adRequest = builder.build();

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d("CreateAds", "The banner loaded and show");
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    if (clickCount == 99) clickCount = 0;
                    clickTimes[clickCount] = System.currentTimeMillis();
                    if(clickCount >= 2)
                    if(clickTimes[clickCount] - clickTimes[clickCount - 2] <= 60_000){
                        Preferences.getInstance().putLong("key_count_click_ads", System.currentTimeMillis());
                        adView.setVisibility(View.GONE);
                        adView.pause();
                        adView.destroy();
                    }
                    clickCount++;
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
            // The view is attached before loadAd, so it is already in the layout when the banner
            // arrives.
            layout.addView(adView);
            adView.loadAd(adRequest);
            Log.d("CreateAds", "The banner start load");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as showBanner, but it finds the container inside the given view and builds the AdView
     * with the given context.
     */
    public void loadBanner(Context context, View view){
        try {
            if(System.currentTimeMillis() - Preferences.getInstance().getLong("key_count_click_ads", 0) < 86_400_000) return;
            String idApp = ConfigManager.getInstance().getConfig().getString("music1_id_app");
            MobileAds.initialize(Common.getContext(), idApp);
            Log.d("CreateAds", "idApp = " + idApp);
            String idBanner = ConfigManager.getInstance().getConfig().getString("music1_id_banner");
            Log.d("CreateAds", "idBanner = " + idBanner);
            if(idApp.equalsIgnoreCase("000") || idBanner.equalsIgnoreCase("000")){
                Log.d("CreateAds", "ADS CAN'T LOAD FIREBASE CONFIG");
                return;
            }

            LinearLayout layout = view.findViewById(R.id.ads_view);

            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(idBanner);
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice("5DC4578BEA97CD5D96C4F2141B8EEA8F");
            AdRequest adRequest = builder.build();

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d("CreateAds", "The banner loaded and show");
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    if (clickCount == 99) clickCount = 0;
                    clickTimes[clickCount] = System.currentTimeMillis();
                    if(clickCount >= 2)
                        if(clickTimes[clickCount] - clickTimes[clickCount - 2] <= 60_000){
                            Preferences.getInstance().putLong("key_count_click_ads", System.currentTimeMillis());
                            adView.setVisibility(View.GONE);
                            adView.pause();
                            adView.destroy();
                        }
                    clickCount++;
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
            layout.addView(adView);
            adView.loadAd(adRequest);
            Log.d("CreateAds", "The banner start load");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the ad only if it exists, is loaded and the delay has passed. Otherwise it requests a
     * new ad and opens the screen immediately. Any exception, including a config that was never
     * set, still opens the screen.
     */
    public void showInterstitial(Class gotoActivity) {
        try {
            timeDelay = ConfigManager.getInstance().getConfig().getLong("time_delay");
            //get timedelay
            Log.d("CreateAds", "timedelayConfig = " + timeDelay);
            // is interstitial existed and ready, run show ads
            String msg;
            if (interstitial != null && interstitial.isLoaded() && System.currentTimeMillis() - lastAdShownTime > timeDelay) {
                nextActivity = gotoActivity;
                interstitial.show();
                msg = "run ads";
            } else {
                prepareInterstitial();
                startActivityClass(gotoActivity);
                msg = "The interstitial wasn't loaded yet.";
            }
            Log.d("CreateAds", msg);
        }catch (Exception e){
            startActivityClass(gotoActivity);
            e.printStackTrace();
        }
    }

    /**
     * Intent counterpart of showInterstitial. The flag is set first and cleared on the no-ad path
     * and in the catch, so it stays true only when show() succeeded.
     */
    public void showInterstitialIntent(Intent intent){
        try {
            showPendingIntent = true;
            timeDelay = ConfigManager.getInstance().getConfig().getLong("time_delay");
            //get timedelay
            Log.d("CreateAds", "timedelayConfig = " + timeDelay);
            String msg;
            if (interstitial != null && interstitial.isLoaded() && System.currentTimeMillis() - lastAdShownTime > timeDelay) {
                pendingIntent = intent;
                interstitial.show();
                msg = "run ads";
            } else {
                showPendingIntent = false;
                prepareInterstitial();
                startIntent(intent);
                msg = "The interstitial wasn't loaded yet.";
            }
            Log.d("CreateAds", msg);
        }catch (Exception e){
            showPendingIntent = false;
            startIntent(intent);
            e.printStackTrace();
        }
    }

    /**
     * Drops the shared interstitial, whose listener holds this manager and its context; the next
     * init creates it again.
     */
    public void release(){
        interstitial = null;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity. Only a
     * NullPointerException is caught here.
     */
    private void startActivityClass(Class gotoActivity){
        try {
            Intent intent = new Intent(context, gotoActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the intent unchanged, with no flags added; any exception is printed and swallowed.
     */
    private void startIntent(Intent intent){
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
