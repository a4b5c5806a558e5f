/*
 * Loads each named font from assets at fonts/<name>.ttf once, then keeps it in a static table that
 * all callers share.
 */
package com.welvirel.tl.ss.music.query;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<>(4);

    public static Typeface getTypeface(Context context, String font) {

        Typeface typeface = typefaceCache.get(font);

        if(typeface == null) {
            // For a font name "main", the asset path is fonts/main.ttf.
            String path = "fonts/"+ font +".ttf";
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            typefaceCache.put(font, typeface);
        }
        return typeface;
    }
}
