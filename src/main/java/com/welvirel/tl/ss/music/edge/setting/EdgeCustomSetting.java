/*
 * Settings screen for the edge overlay's side, vertical position, width, height and color. Saved
 * values are restored into the controls before their listeners are attached. Each change is then
 * written to PrefsHelper and also applied at once to the overlay through MainService's static
 * window manager, layout params and views. Every such live update sits in a try block, so a change
 * is still saved when the overlay cannot be reached.
 */
package com.welvirel.tl.ss.music.edge.setting;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvirel.tl.ss.music.R;
import com.welvirel.music.edge.model.ColorSeekBar;
import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.ads.AdManager;
import com.welvirel.tl.ss.music.image.ImageUtils;

public class EdgeCustomSetting extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private RadioButton leftRadio;
    private RadioButton rightRadio;
    private SeekBar heightSeekBar;
    /**
     * Each seek bar keeps its raw progress and a derived size. onProgressChanged sets both, and
     * onStopTrackingTouch saves them and applies the size.
     */
    private float heightValue;

    private int heightProgress;
    private SeekBar positionSeekBar;
    private float positionValue;
    private SeekBar widthSeekBar;
    private int widthProgress;
    private float widthValue;
    private int positionProgress;
    ColorSeekBar colorSlider;
    private AdManager helper = new AdManager();
    Toolbar toolbar;
    ImageView fullScrollButton;
    ScrollView scrollContainer;
    /**
     * Restores the raw seek-bar progress values rather than the derived sizes, so each bar returns
     * to where the user left it.
     */
    private void loadSavedValues() {
        try {
            // -1993 marks a value that was never stored
            if (PrefsHelper.getInt(this, "SEE_BAR_POS_VALUE") != -1993) {
                positionSeekBar.setProgress(PrefsHelper.getInt(this, "SEE_BAR_POS_VALUE"));
            }
            if (PrefsHelper.getInt(this, "SEE_BAR_WIDTH_VALUE") != -1993) {
                widthSeekBar.setProgress(PrefsHelper.getInt(this, "SEE_BAR_WIDTH_VALUE"));
            }
            if (PrefsHelper.getInt(this, "SEE_BAR_HEIGHT_VALUE") != -1993) {
                heightSeekBar.setProgress(PrefsHelper.getInt(this, "SEE_BAR_HEIGHT_VALUE"));
            }
            // Any stored direction other than "right", case ignored, selects left.
            if (PrefsHelper.getString(this, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                rightRadio.setChecked(true);
                leftRadio.setChecked(false);
            } else {
                rightRadio.setChecked(false);
                leftRadio.setChecked(true);
            }
        // The stored color only decides whether the saved bar positions are used; when it is
        // missing, both bars start at position 50.
        if (PrefsHelper.getInt(this, "SET_EDGE_COLOR") != -1993) {
            colorSlider.setColorBarPosition(PrefsHelper.getInt(this, "SET_EDGE_COLOR_POS"));
            colorSlider.setAlphaBarPosition(PrefsHelper.getInt(this, "SET_EDGE_COLOR_A_POS"));
        } else {
            colorSlider.setColorBarPosition(50);
            colorSlider.setAlphaBarPosition(50);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initViews() {
        positionSeekBar = findViewById(R.id.set_position);
        widthSeekBar = findViewById(R.id.set_width);
        heightSeekBar = findViewById(R.id.set_height);
        rightRadio = findViewById(R.id.set_right);
        leftRadio = findViewById(R.id.set_left);
        colorSlider = findViewById(R.id.colorSlider);
        // Runs before any listener is attached, so restoring the saved state neither writes
        // preferences nor sends intents to MainService.
        loadSavedValues();
        // The two radio buttons exclude each other by hand. Checking one unchecks the other, saves
        // the side and sends MainService an ACTION_RIGHT or ACTION_LEFT intent. The uncheck fires
        // the other listener with isChecked false, which does nothing.
        rightRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                leftRadio.setChecked(false);
                PrefsHelper.putString(EdgeCustomSetting.this, "SET_EDGE_DIRECTION", "right");
                try {
                    Intent i = new Intent(EdgeCustomSetting.this, MainService.class);
                    i.setAction("ACTION_RIGHT");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        leftRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                rightRadio.setChecked(false);
                PrefsHelper.putString(EdgeCustomSetting.this, "SET_EDGE_DIRECTION", "left");
                try {
                    Intent i = new Intent(EdgeCustomSetting.this, MainService.class);
                    i.setAction("ACTION_LEFT");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The activity handles all three seek bars itself and tells them apart by view ID.
        positionSeekBar.setOnSeekBarChangeListener(this);
        widthSeekBar.setOnSeekBarChangeListener(this);
        heightSeekBar.setOnSeekBarChangeListener(this);
        colorSlider.setOnColorChangeListener((position, alphaPosition, color) -> {
            // Prefs are written before the live update, so a missing overlay still keeps the color.
            PrefsHelper.putInt(EdgeCustomSetting.this, "SET_EDGE_COLOR", color);
            PrefsHelper.putInt(EdgeCustomSetting.this, "SET_EDGE_COLOR_POS", position);
            PrefsHelper.putInt(EdgeCustomSetting.this, "SET_EDGE_COLOR_A_POS", alphaPosition);
            try {
                GradientDrawable primaryShape = (GradientDrawable) MainService.edgeViews.primaryBar.getBackground();
                primaryShape.setColor(color);
                GradientDrawable secondaryShape = (GradientDrawable) MainService.edgeViews.secondaryBar.getBackground();
                secondaryShape.setColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }


    /**
     * Sends the toolbar's up arrow through onBackPressed, so it behaves the same as the system
     * back key.
     */
    private void onNavigationClick(View view){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The AdManager gets the back press before the activity finishes.
        helper.onBackPressed();
        super.onBackPressed();
    }

    /**
     * The button scrolls the settings container all the way to the bottom.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.full_scroll) {
            scrollContainer.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // These window flags are set before super.onCreate. FLAG_LAYOUT_NO_LIMITS lets the layout
        // reach behind the navigation bar, which is why bottom margins are added below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_setting_edg);
        helper.init(getApplicationContext());
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Edge Custom");
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        initViews();
        fullScrollButton = findViewById(R.id.full_scroll);
        fullScrollButton.setOnClickListener(this);
        scrollContainer = findViewById(R.id.layout_container);
        // The scroll container gets a bottom margin equal to the navigation-bar height, so its
        // last settings are not hidden behind the bar.
        int navigationBarHeight = ImageUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.scrollContainer.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, navigationBarHeight);
        this.scrollContainer.setLayoutParams(layoutParams);
        layoutParams = (RelativeLayout.LayoutParams)this.fullScrollButton.getLayoutParams();
        // The scroll button sits 20 dp from the right edge and 20 dp above the navigation bar.
        layoutParams.setMargins(0, 0, ImageUtils.dpToPx(this, 20.0F), navigationBarHeight + ImageUtils.dpToPx(this, 20.0F));
        this.fullScrollButton.setLayoutParams(layoutParams);
    }

    /**
     * Only stores values here; nothing is saved or applied until onStopTrackingTouch, so dragging
     * does not resize the overlay on every step.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.set_position) {
            this.positionProgress = progress;
            // The progress is a percentage of the screen height's y value in pixels. For example,
            // 50 on a screen 2000 high gives 1000.
            this.positionValue = (progress / 100.0f) * MainService.getScreenSize(this).y;
        }
        if (seekBar.getId() == R.id.set_width) {
            this.widthProgress = progress;
            // Width scales to at most 13 dp at a progress of 100. A progress of 50 gives 6.5,
            // which dpToPx later converts to pixels.
            this.widthValue = (progress / 100.0f) * 13.0f;
        }
        if (seekBar.getId() == R.id.set_height) {
            this.heightProgress = progress;
            // Height scales the same way up to 150 dp, so a progress of 50 gives 75.
            this.heightValue = (progress / 100.0f) * 150.0f;
        }
    }

    /**
     * Makes the width preview fully visible while the width bar is dragged. Releasing the bar
     * fades it out again.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.set_width) {
            try {
                MainService.edgeViews.widthPreview.setAlpha(1.0f);
                MainService.edgeViews.widthPreview.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each bar saves two values: the derived size, cast to int (so 6.5 is stored as 6), and the
     * raw progress that loadSavedValues restores.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.set_position) {
            PrefsHelper.putInt(this, "SET_EDGE_POS", (int) this.positionValue);
            PrefsHelper.putInt(this, "SEE_BAR_POS_VALUE", this.positionProgress);
            try {
                // The overlay's y offset is set in pixels as computed, without any dp conversion.
                MainService.edgeLayoutParams.y = (int) this.positionValue;
                MainService.windowManager.updateViewLayout(MainService.edgeRootView, MainService.edgeLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (seekBar.getId() == R.id.set_width) {
            PrefsHelper.putInt(this, "SET_EDGE_WIDTH", (int) this.widthValue);
            PrefsHelper.putInt(this, "SEE_BAR_WIDTH_VALUE", this.widthProgress);
            try {
                // The preview fades to transparent over 1000 ms, then the new width in dp is
                // converted to pixels for the overlay window.
                MainService.edgeViews.widthPreview.animate().alpha(0.0f).setDuration(1000);
                MainService.edgeLayoutParams.width = ImageUtils.dpToPx(this, this.widthValue);
                MainService.windowManager.updateViewLayout(MainService.edgeRootView, MainService.edgeLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (seekBar.getId() == R.id.set_height) {
            PrefsHelper.putInt(this, "SET_EDGE_HEIGHT", (int) this.heightValue);
            PrefsHelper.putInt(this, "SEE_BAR_HEIGHT_VALUE", this.heightProgress);
            try {
                MainService.edgeLayoutParams.height = ImageUtils.dpToPx(this, this.heightValue);
                MainService.windowManager.updateViewLayout(MainService.edgeRootView, MainService.edgeLayoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
