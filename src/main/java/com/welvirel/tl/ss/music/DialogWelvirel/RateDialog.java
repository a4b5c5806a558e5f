/*
 * Builds a rating dialog from a Builder that carries the context, the initial stars, the cancel
 * flag and an optional callback. The constructor lays out a centred five-star bar and three
 * buttons. Only the positive button calls rate(), which reports the stars and then decides what to
 * open. Both choices that stop future prompts write the SHOW_NEVER preference as the string
 * "true".
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;

/**
 * Asks for a star rating. Four stars or more open the store page and stop the prompts; fewer
 * open a feedback mail. "Never" stops the prompts; a dialog that cannot be cancelled offers
 * "Exit" (finishing the host activity) instead of "Later".
 */
public class RateDialog extends AlertDialog {
    private final Builder builder;
    private final RatingBar ratingBar;

    private RateDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        setCancelable(builder.cancelable);
        setTitle("Rate this app");

        ratingBar = new RatingBar(builder.context);
        ratingBar.setNumStars(5);
        // Whole-star steps keep the rating a whole number, so the four-star check in rate() sees 3
        // or 4, never 3.5.
        ratingBar.setStepSize(1F);
        ratingBar.setRating(builder.stars);
        FrameLayout content = new FrameLayout(builder.context);
        content.addView(ratingBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setView(content);

        setButton(BUTTON_POSITIVE, "Rate", (dialog, which) -> rate());
        setButton(BUTTON_NEGATIVE, "Never", (dialog, which) -> PrefsHelper.putString(getContext(), "SHOW_NEVER", "true"));
        setButton(BUTTON_NEUTRAL, builder.cancelable ? "Later" : "Exit", (dialog, which) -> {
            // Exit finishes the host only when the context is an Activity; with any other context
            // the button just closes the dialog, as Later does.
            if (!builder.cancelable && builder.context instanceof Activity) ((Activity) builder.context).finish();
        });
    }

    private void rate() {
        float stars = ratingBar.getRating();
        // The callback hears the rating before any intent is started, so it runs even if the
        // launch then fails.
        if (builder.listener != null) builder.listener.onRated(stars);
        Context context = builder.context;
        try {
            if (stars >= 4F) {
                // Written before leaving the app, so a failed store launch still stops further
                // prompts.
                PrefsHelper.putString(context, "SHOW_NEVER", "true");
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                // The feedback_mail string may hold several recipients separated by semicolons.
                intent.putExtra(Intent.EXTRA_EMAIL, context.getString(R.string.feedback_mail).split(";"));
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject) + " SSMS ");
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback_title)));
            }
        } catch (Exception e) {
            // A failure to start either activity is only logged; the dialog still closes after the
            // button press.
            e.printStackTrace();
        }
    }

    public static class Builder {
        public interface Callback {
            default void onRated(float stars) {
            }
        }

        private final Context context;
        /**
         * By default the dialog shows five stars and is cancelable, with a Later button.
         */
        private float stars = 5F;
        private boolean cancelable = true;
        private Callback listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStars(float stars) {
            this.stars = stars;
            return this;
        }

        public Builder setListener(Callback listener) {
            this.listener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public RateDialog create() {
            return new RateDialog(this);
        }
    }
}
