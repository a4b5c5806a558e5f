package host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stands for Android's MediaStore.Images.Media.getBitmap, which decodes the image the URI opens
 * (Robolectric's own shadow answers a blank bitmap, whatever the URI holds).
 */
@Implements(MediaStore.Images.Media.class)
public class MediaImages {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri url) throws IOException {
        try (InputStream in = resolver.openInputStream(url)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
