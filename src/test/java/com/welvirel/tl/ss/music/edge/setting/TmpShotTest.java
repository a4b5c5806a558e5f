package com.welvirel.tl.ss.music.edge.setting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.edge.service.MainService;
import org.junit.Test;
import java.io.FileOutputStream;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import java.time.Duration;

@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TmpShotTest extends EdgeSettingFragmentTest {
    @Test
    public void shot() throws Exception {
        panelPlaysFromSongsTabAndShowsTheSong();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        save(MainService.expandedLayout, "/tmp/edge/panel.png");
        save(MainService.edgeRootView, "/tmp/edge/handle.png");
        System.out.println("SCROLL " + com.welvirel.tl.ss.music.edge.service.ServiceViewPager.viewPager.getScrollX() + " item " + com.welvirel.tl.ss.music.edge.service.ServiceViewPager.viewPager.getCurrentItem());
        save(MainService.expandedLayout.findViewById(R.id.text_song_sv), "/tmp/edge/t.png");
        save(MainService.expandedLayout.findViewById(R.id.swipe_down_layout), "/tmp/edge/t2.png");
        android.widget.TextView tv = new android.widget.TextView(MainService.expandedLayout.getContext()); tv.setText("Hello panel"); tv.setTextColor(0xffffffff);
        tv.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY)); tv.layout(0,0,200,40);
        save(tv, "/tmp/edge/t3.png");
        System.out.println("TEXT " + ((android.widget.TextView) MainService.expandedLayout.findViewById(R.id.text_song_sv)).getText()+ " size " + ((android.widget.TextView) MainService.expandedLayout.findViewById(R.id.text_song_sv)).getTextSize());
    }
    static void dump(View v, String ind) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " x=" + v.getX() + " a=" + v.getAlpha());
        if (v instanceof android.view.ViewGroup && ind.length() < 24) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }
    static void save(View v, String f) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1,v.getWidth()), Math.max(1,v.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b); cv.drawColor(0xff000000); v.draw(cv);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("SHOT " + v.getWidth() + "x" + v.getHeight());
    }
}
