/*
 * Activity where the user picks the visualizer wave color and turns the effect on or off. Each
 * color seek bar change recolors the running preview wave and is held in three fields. Both the OK
 * button and switching the effect on copy those fields to PrefsHelper, and OK then shows a note.
 * On creation the saved bar positions are restored, or both bars start at 50 when no color was
 * saved. An ad tracker is attached in onCreate and detached on back.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.ads.AdManager;
import com.welvirel.music.edge.model.ColorSeekBar;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;

public class VisualizerEffect extends AppCompatActivity implements View.OnClickListener  {

    private Toolbar toolbar;

    MusicVisualizerWave visualizerWave;
    TextView okButton;
    ColorSeekBar colorSeekBar;

    int alphaPosition;
    int colorPosition;
    int colorValue;
    SwitchCompat enableSwitch;
    private AdManager tracker = new AdManager();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visualizer_effect);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Visualizer effect");

        getSupportActionBar().setHomeButtonEnabled(true);
        // The toolbar's up arrow goes through onBackPressed, so it detaches the tracker the same
        // way a back press does.
        toolbar.setNavigationOnClickListener(v -> onNavigateClick(v));



        okButton = findViewById(R.id.ok_button);

        visualizerWave = findViewById(R.id.wave_preview);
        visualizerWave.start();


        colorSeekBar = findViewById(R.id.color_effect);
        colorSeekBar.setOnColorChangeListener((colorPosition, alphaPosition, color) -> {
            onColorChanged(colorPosition, alphaPosition, color);
        });
        restoreColorState();
        okButton.setOnClickListener(this);

        tracker.attach(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.switch_menu,menu);
        final MenuItem menuItem = menu.findItem(R.id.myswitch);
        View view = menuItem.getActionView();
        enableSwitch = view.findViewById(R.id.switchButton);
        // Any stored value other than "false", in any letter case, checks the switch.
        if(!PrefsHelper.getString(this,"EFFECT_ENABLE").equalsIgnoreCase("false")){
            enableSwitch.setChecked(true);
        }else {
            enableSwitch.setChecked(false);
        }
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the effect on saves the current color fields with the flag; turning it
                // off writes only "false" and keeps the saved color.
                if(isChecked){
                    PrefsHelper.putString(getApplicationContext(),"EFFECT_ENABLE","true");
                    PrefsHelper.putInt(getApplicationContext(),"COLOR_EFFECT_INT",colorValue);
                    PrefsHelper.putInt(getApplicationContext(),"COLOR_EFFECT_POS",colorPosition);
                    PrefsHelper.putInt(getApplicationContext(),"COLOR_EFFECT_ALPHA",alphaPosition);
                }else {
                    PrefsHelper.putString(getApplicationContext(),"EFFECT_ENABLE","false");
                }
            }
        });
        return true;
    }

    private void restoreColorState() {
        // -1993 marks that no color has been saved yet
        if (PrefsHelper.getInt(VisualizerEffect.this, "COLOR_EFFECT_INT") != -1993) {
            // Only the bar positions are restored here; colorValue is set only when the seek bar
            // reports a change through onColorChanged.
            colorSeekBar.setColorBarPosition(PrefsHelper.getInt(VisualizerEffect.this, "COLOR_EFFECT_POS"));
            colorSeekBar.setAlphaBarPosition(PrefsHelper.getInt(VisualizerEffect.this, "COLOR_EFFECT_ALPHA"));
        } else {
            colorSeekBar.setColorBarPosition(50);
            colorSeekBar.setAlphaBarPosition(50);
        }
    }

    private void onNavigateClick(View view) {
        onBackPressed();
    }
    private void onColorChanged(int colorPosition, int alphaPosition, int color) {
        try {
            // setColor runs first, so if it throws, the three fields keep their previous values
            // and the exception is only printed.
            visualizerWave.setColor(color);
            this.colorPosition = colorPosition;
            this.alphaPosition = alphaPosition;
            this.colorValue = color;
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Shows the effect note in a dialog with a message and no buttons; any failure is printed
     * rather than thrown.
     */
    public void showNoteDialog(){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.effect_note);
            builder.create();
            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        tracker.detach();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // OK saves the three color fields without touching EFFECT_ENABLE, then shows the note.
        if (v.getId()==R.id.ok_button){
            PrefsHelper.putInt(getApplicationContext(),"COLOR_EFFECT_INT",colorValue);
            PrefsHelper.putInt(getApplicationContext(),"COLOR_EFFECT_POS",colorPosition);
            PrefsHelper.putInt(getApplicationContext(),"COLOR_EFFECT_ALPHA",alphaPosition);
            showNoteDialog();
        }
    }
}
