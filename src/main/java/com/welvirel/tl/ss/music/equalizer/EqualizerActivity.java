/*
 * Connects ten seek bars to four audio effects on the playing session. Any bar change reads all
 * ten bars and passes them, with the switch state, to the static applyEffects. Choosing a preset
 * stores its index and writes its ten values into the bars, whose change callbacks then apply
 * them. The switch stores EQ_ENABLED and reapplies. Presets come from the database as rows of a
 * name followed by ten levels, held in two parallel lists indexed by spinner position.
 */
package com.welvirel.tl.ss.music.equalizer;

import android.app.AlertDialog;
import android.database.Cursor;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.query.Preferences;

import java.util.ArrayList;

/**
 * The equalizer: on/off, the presets of the database, seven bands (0..31, 16 = flat) mapped onto
 * the device equalizer's bands, bass boost, virtualizer and reverb, all on the playing service's
 * audio session; the current values can be saved as a new preset. The playback service puts the
 * saved setting on each new session.
 */
public class EqualizerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    // The effects stay on the session after the screen closes.
    private static Equalizer equalizer;
    private static BassBoost bassBoost;
    private static Virtualizer virtualizer;
    private static PresetReverb reverb;
    /**
     * The session the effects are attached to. It is -1 until the first attach, and a different id
     * makes applyEffects rebuild the effects.
     */
    private static int session = -1;

    private static final int[] BAND_IDS = {R.id.eq_band1, R.id.eq_band2, R.id.eq_band3, R.id.eq_band4,
            R.id.eq_band5, R.id.eq_band6, R.id.eq_band7};

    // band1..band7, bass boost, virtualizer, reverb
    private final SeekBar[] seekBars = new SeekBar[10];
    /**
     * Preset names and their ten levels, at the same index as the spinner entries.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<int[]> values = new ArrayList<>();
    private SwitchCompat eqSwitch;
    private Spinner presets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Equalizer");
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        for (int i = 0; i < 7; i++) {
            seekBars[i] = findViewById(BAND_IDS[i]);
        }
        seekBars[7] = findViewById(R.id.eq_bass);
        seekBars[8] = findViewById(R.id.eq_virtualizer);
        seekBars[9] = findViewById(R.id.eq_reverb);
        for (SeekBar seekBar : seekBars) {
            seekBar.setOnSeekBarChangeListener(this);
        }
        eqSwitch = findViewById(R.id.eq_switch);
        // Starts from the stored on/off state; an unset value means off.
        eqSwitch.setChecked(Preferences.getInstance().getBoolean("EQ_ENABLED", false));
        eqSwitch.setOnCheckedChangeListener((button, checked) -> {
            Preferences.getInstance().putBoolean("EQ_ENABLED", checked);
            applyEffects();
        });
        presets = findViewById(R.id.eq_presets);
        // Fills the spinner and selects the stored preset before the listener is attached.
        loadPresets(Preferences.getInstance().getInt("EQ_PRESET", 0));
        presets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Preferences.getInstance().putInt("EQ_PRESET", position);
                for (int i = 0; i < 10; i++) {
                    // Each bar whose value changes calls onProgressChanged, so the effects are
                    // applied while the bars update.
                    seekBars[i].setProgress(values.get(position)[i]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.eq_save).setOnClickListener(view -> askPresetName());
    }

    private void applyEffects() {
        Common app = (Common) getApplicationContext();
        // Without a running playback service there is no session, so nothing is applied.
        if (!app.isServiceRunning()) {
            return;
        }
        int[] levels = new int[10];
        for (int i = 0; i < 10; i++) {
            levels[i] = seekBars[i].getProgress();
        }
        applyEffects(app.getService().getMediaPlayer().getAudioSessionId(), eqSwitch.isChecked(), levels);
    }

    // The saved setting, EQ_ENABLED and the EQ_PRESET row, for the playback service's new session.
    public static void applySavedEffects(Common app, int sessionId) {
        ArrayList<int[]> values = new ArrayList<>();
        readPresets(app, new ArrayList<>(), values);
        if (!values.isEmpty()) {
            // The index is clamped to the last row; for example, a stored index of 5 with three
            // presets uses row 2. An empty table applies nothing.
            int preset = Math.min(Preferences.getInstance().getInt("EQ_PRESET", 0), values.size() - 1);
            applyEffects(sessionId, Preferences.getInstance().getBoolean("EQ_ENABLED", false), values.get(preset));
        }
    }

    // Puts the effects on the session, then sets them from band1..band7, bass boost, virtualizer, reverb.
    private static void applyEffects(int sessionId, boolean on, int[] levels) {
        // A new session releases the four old effects and creates fresh ones on it with priority
        // 0.
        if (sessionId != session) {
            if (equalizer != null) {
                equalizer.release();
                bassBoost.release();
                virtualizer.release();
                reverb.release();
            }
            try {
                equalizer = new Equalizer(0, sessionId);
                bassBoost = new BassBoost(0, sessionId);
                virtualizer = new Virtualizer(0, sessionId);
                reverb = new PresetReverb(0, sessionId);
                session = sessionId;
            } catch (RuntimeException e) {
                // the device offers no such effect
                e.printStackTrace();
                // Null makes every later call return early until the effects are created.
                equalizer = null;
            }
        }
        if (equalizer == null) {
            return;
        }
        equalizer.setEnabled(on);
        bassBoost.setEnabled(on);
        virtualizer.setEnabled(on);
        reverb.setEnabled(on);
        // Band levels are in millibels, within the device's own range.
        short[] range = equalizer.getBandLevelRange();
        short count = equalizer.getNumberOfBands();
        for (short band = 0; band < count; band++) {
            // Spreads the seven bars over the device's bands; for example, 5 bands use bars 0, 1,
            // 2, 4 and 5 (band·7/5).
            int level = levels[band * 7 / count];
            // Scales 0..31 linearly onto the range. With a range of −1500..1500, level 16 gives
            // −1500 + 3000·16/31 = 48 after integer division, and levels 0 and 31 give the two
            // ends.
            equalizer.setBandLevel(band, (short) (range[0] + (range[1] - range[0]) * level / 31));
        }
        // The bar values go straight to the effects: the bass and virtualizer bars set strength
        // directly, and the reverb bar picks a preset number.
        bassBoost.setStrength((short) levels[7]);
        virtualizer.setStrength((short) levels[8]);
        reverb.setPreset((short) levels[9]);
    }

    private void loadPresets(int selection) {
        names.clear();
        values.clear();
        readPresets((Common) getApplicationContext(), names, values);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presets.setAdapter(adapter);
        // Keeps the selection within the list; for example, 4 with three presets selects 2.
        presets.setSelection(Math.min(selection, names.size() - 1));
    }

    private static void readPresets(Common app, ArrayList<String> names, ArrayList<int[]> values) {
        // Try-with-resources closes the cursor even when reading fails.
        try (Cursor cursor = app.getDatabaseHelper().getEqPresets()) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("presetName")));
                int[] preset = new int[10];
                for (int i = 0; i < 10; i++) {
                    // Assumes the ten level columns directly follow presetName in the query, in
                    // the order band1..band7, bass, virtualizer, reverb.
                    preset[i] = cursor.getInt(cursor.getColumnIndex("presetName") + 1 + i);
                }
                values.add(preset);
            }
        }
    }

    private void askPresetName() {
        EditText name = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("Preset name")
                .setView(name)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Blank names save nothing.
                    if (name.getText().toString().trim().isEmpty()) {
                        return;
                    }
                    int[] levels = new int[10];
                    for (int i = 0; i < 10; i++) {
                        levels[i] = seekBars[i].getProgress();
                    }
                    ((Common) getApplicationContext()).getDatabaseHelper().addEqPreset(name.getText().toString().trim(),
                            levels[0], levels[1], levels[2], levels[3], levels[4], levels[5], levels[6], (short) levels[7], (short) levels[8], (short) levels[9]);
                    // The old count is the index the new preset gets when the database returns it
                    // last, so the new preset becomes selected.
                    loadPresets(names.size());
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for values set by preset selection alike.
        applyEffects();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
