/*
 * Static helpers shared across the app: dp-to-pixel conversion, mapping a theme name to a toolbar
 * style, cropping a bitmap to a circle, measuring the screen and whether a navigation bar takes
 * space, decoding image bytes, checking whether a service runs, a dialog whose Ok button records
 * an item through ItemTracker, and starting MainService. The class keeps no state of its own.
 * toCircle first center-crops to a square and then hands that square to circleCrop, which masks
 * it. startMainService writes its preference flag before it asks for the service to start.
 */
package com.welvirel.tl.ss.music.image;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.util.tracker.ItemTracker;

public class ImageUtils {
    /**
     * Converts dp to pixels with the display density, truncating rather than rounding, so 10dp at
     * density 2.75 gives 27.5 and returns 27. With a null context it treats dp as pixels, so
     * callers without a context still get a number.
     */
    public static int dpToPx(Context context, float dp) {
        if (context == null) {
            return (int) dp;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Matches the theme name exactly and case-sensitively; null, unknown names and any other
     * casing fall through to the light style, the same one "LIGHT" gets. Calling equals on the
     * literal keeps a null theme from throwing.
     */
    public static int barStyleFor(String theme) {
        int barStyle;
        if ("DARK".equals(theme)) {
            barStyle = R.style.BarDark;
        } else if ("LIGHT".equals(theme)) {
            barStyle = R.style.BarLight;
        } else if ("DEEP_PURPLE".equals(theme)) {
            barStyle = R.style.BarDeepPurple;
        } else if ("INDIGO".equals(theme)) {
            barStyle = R.style.BarIndigo;
        } else if ("GREEN".equals(theme)) {
            barStyle = R.style.BarGreen;
        } else if ("GREY".equals(theme)) {
            barStyle = R.style.BarGrey;
        } else if ("RED".equals(theme)) {
            barStyle = R.style.BarRed;
        } else if ("PINK".equals(theme)) {
            barStyle = R.style.BarPink;
        } else if ("PURPLE".equals(theme)) {
            barStyle = R.style.BarPurple;
        } else if ("BLUE".equals(theme)) {
            barStyle = R.style.BarBlue;
        } else if ("LIGHT_BLUE".equals(theme)) {
            barStyle = R.style.BarLightBlue;
        } else if ("CYAN".equals(theme)) {
            barStyle = R.style.BarCyan;
        } else if ("TEAL".equals(theme)) {
            barStyle = R.style.BarTeal;
        } else if ("LIGHT_GREEN".equals(theme)) {
            barStyle = R.style.BarLightGreen;
        } else if ("LIME".equals(theme)) {
            barStyle = R.style.BarLime;
        } else if ("YELLOW".equals(theme)) {
            barStyle = R.style.BarYellow;
        } else if ("AMBER".equals(theme)) {
            barStyle = R.style.BarAmber;
        } else if ("ORANGE".equals(theme)) {
            barStyle = R.style.BarOrange;
        } else if ("DEEP_ORANGE".equals(theme)) {
            barStyle = R.style.BarDeepOrange;
        } else if ("BLUE_GREY".equals(theme)) {
            barStyle = R.style.BarBlueGrey;
        } else if ("BROWN".equals(theme)) {
            barStyle = R.style.BarBrown;
        } else {
            barStyle = R.style.BarLight;
        }
        return barStyle;

    }


    /**
     * Cuts the largest centered square and masks it to a circle. For a 400x300 bitmap, size is 300
     * and the crop starts at x=50, y=0. A null bitmap throws at getWidth, and that is caught so
     * null is handed back.
     */
    public static Bitmap toCircle(Bitmap bitmap) {
        try {

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int size = Math.min(width, height);
            return circleCrop(Bitmap.createBitmap(bitmap, (width - size) / 2, (height - size) / 2, size, size), size);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return bitmap;
        }

    }

    /**
     * Compares the full display size, which includes system decorations, with the size the app may
     * use. When width and height both match it returns 0; otherwise it returns a fixed 50dp in
     * pixels, not the measured difference.
     */
    public static int getNavigationBarHeight(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        return (Math.abs(realWidth - displayWidth) <= 0 && Math.abs(realHeight - displayHeight) <= 0) ? 0 : dpToPx(context, 50);
    }

    /**
     * Returns null when the bytes do not form a decodable image; a null array throws at
     * bytes.length and ends the same way, so callers must check for null.
     */
    public static Bitmap decodeBytes(byte[] bytes) {
        try {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives the physical size in pixels, including areas taken by system bars.
     */
    public static Point getRealScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        return realSize;
    }




    /**
     * Draws a white circle, then draws the source with SRC_IN, so only pixels inside the circle
     * keep the source colors and the rest stays transparent in the ARGB_8888 output. toCircle
     * always passes a square of the given dimension, so the rescale is skipped on that path.
     */
    private static Bitmap circleCrop(Bitmap source, int dimension) {
        if (source.getWidth() != dimension || source.getHeight() != dimension) {
            source = Bitmap.createScaledBitmap(source, dimension, dimension, false);
        }
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Clears to fully transparent so everything outside the circle ends up transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        // The radius is half the width plus 0.1 so the antialiased edge reaches the border; with
        // integer division a 301-pixel square gets center 150 and radius 150.1.
        canvas.drawCircle((source.getWidth() / 2), (source.getHeight() / 2), (source.getWidth() / 2) + 0.1f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(source, rect, rect, paint);

        return output;
    }

    /**
     * Scans every service ActivityManager reports and matches by fully qualified class name; an
     * empty list or no match gives false.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Shows the activity_donate layout in an AlertDialog. Cancel only dismisses; Ok records a
     * fixed item key through itemTracker and dismisses even if that call throws. Any failure while
     * inflating or showing is caught and printed, so no dialog appears then.
     */
    public static void showDonateDialog(final ItemTracker itemTracker, Context context) {
        try {
            final View view = View.inflate(context, R.layout.activity_donate, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        itemTracker.addItem("welvirel_prover");

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves SERVICE_ON as the string "true" through PrefsHelper, then starts MainService with an
     * explicit intent.
     */
    public static void startMainService(Context context) {
        Intent intent = new Intent(context, MainService.class);
        PrefsHelper.putString(context, "SERVICE_ON", "true");
        context.startService(intent);
    }
}
