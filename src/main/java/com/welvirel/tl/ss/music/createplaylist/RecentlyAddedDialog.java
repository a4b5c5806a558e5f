/*
 * Lets the user choose how many weeks count as recently added, using a range slider whose
 * zero-based index i stands for i + 1 weeks. onCreateDialog seeds the slider, the message and the
 * weeks field from the stored RECENTLY_ADDED_WEEKS (default 1). Each slide updates weeks and
 * rewrites the message of the open dialog. OK stores weeks and Cancel discards it.
 */
package com.welvirel.tl.ss.music.createplaylist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.github.channguyen.rsv.RangeSliderView;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.query.Preferences;

public class RecentlyAddedDialog extends DialogFragment {
    /**
     * Kept so the slide listener can change the message after creation; it is assigned when
     * onCreateDialog builds the dialog.
     */
    private AlertDialog dialog;
    private RangeSliderView rangeSlider;
    private int weeks;

    /**
     * Saves the week count last reported by the slider, or the stored one when it has not moved.
     */
    private void saveWeeks(DialogInterface dialog, int which) {
        Preferences.getInstance().putInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, weeks);
        dismiss();
    }

    private void dismissWeeks(DialogInterface dialog, int which) {
        dismiss();
    }

    final RangeSliderView.OnSlideListener weekChangeListener = new RangeSliderView.OnSlideListener() {
        @Override
        public void onSlide(int index) {
            // Example: index 2 gives weeks 3 and the message "3 Weeks"; index 0 gives "1 Week".
            weeks = index + 1;
            if (weeks == 1)
                dialog.setMessage(weeks + " Week");
            else
                dialog.setMessage(String.format("%s Weeks", weeks));
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_recentlyadded, null);

        rangeSlider = view.findViewById(R.id.rsv_small);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.recently_added_desc);

        // the slider index is zero-based while the stored value counts weeks
        if (Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1) != 0)
            rangeSlider.setInitialIndex(Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1) - 1);
        else
            rangeSlider.setInitialIndex(Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1));

        // A stored 1 produces the singular "1 Week"; any other stored value uses the plural form.
        if (Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1) == 1)
            builder.setMessage(Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1) + " Week");
        else
            builder.setMessage(String.format("%s Weeks", Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1)));

        // weeks starts at the stored value, so OK without sliding writes back the same number.
        weeks = Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1);
        rangeSlider.setOnSlideListener(weekChangeListener);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> saveWeeks(dialog,which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismissWeeks(dialog,which));
        builder.setView(view);
        dialog = builder.create();
        return dialog;
    }
}
