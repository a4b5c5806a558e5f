/*
 * Loads the system wallpaper on a background thread, blurs it and shows it in the given ImageView,
 * falling back to the bundled def4 drawable when no wallpaper can be had. doInBackground just
 * returns loadWallpaper's result, and onPostExecute, on the main thread, sets that result or the
 * fallback.
 */
package com.welvirel.tl.ss.music.image;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.welvirel.tl.ss.music.R;
import com.welvirel.music.edge.model.BitmapBlur;

public class WallpaperLoadTask extends AsyncTask<Void, Void, Drawable> {
    /**
     * Scale and radius passed to BitmapBlur.blur for every load.
     */
    private int blurRadius = 20;
    private float blurScale = 0.1f;
    ImageView imageView;
    Context context;
    Resources resources;

    public WallpaperLoadTask(Context context, ImageView imageView) {
        this.imageView = imageView;
        this.context = context;
        resources = context.getResources();
    }

    /**
     * Returns null when there is no wallpaper or anything throws, including a ClassCastException
     * when the drawable is not a BitmapDrawable. If blurring returns null, the unblurred wallpaper
     * is kept.
     */
    private Drawable loadWallpaper() {
        try {
            WallpaperManager manager = WallpaperManager.getInstance(context);
            Drawable wallpaper = manager.getDrawable();
            if (wallpaper == null) {
                return wallpaper;
            } else {
                Bitmap bitmap = ((BitmapDrawable) wallpaper).getBitmap();
                if (bitmap == null) {
                    return wallpaper;
                }

                bitmap = BitmapBlur.blur(bitmap, this.blurScale, this.blurRadius);

                if (bitmap != null) {

                    wallpaper = new BitmapDrawable(this.resources, bitmap);
                }

                return wallpaper;
            }
        } catch (Throwable e) {
            return null;
        }
    }


    @Override
    protected Drawable doInBackground(Void... voids) {
        return loadWallpaper();
    }

    @Override
    protected void onPostExecute(Drawable wallpaper) {
        super.onPostExecute(wallpaper);
        try {
            if (wallpaper != null) {
                imageView.setImageDrawable(wallpaper);

            } else {
                imageView.setImageResource(R.drawable.def4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
