/*
 * Checks that the app's custom widgets inflate from the view_widgets layout, lay out and paint
 * real pixels, which needs Robolectric's native graphics mode. Each check renders a view with the
 * draw helper and tests single pixels against the white background. The first test also drives a
 * fling on the gallery frame by frame. The second test checks that the list's row markers follow
 * adapter positions through scrolling.
 */
package com.ixrolia.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.ixrolia.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The custom widgets inflate from a layout and draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewWidgetsTest {

    /**
     * Renders the view at its laid-out size onto a bitmap that is filled white first, so a pixel
     * still equal to Color.WHITE is one the view left untouched; the view must already be laid
     * out, because a zero width or height makes createBitmap throw.
     */
    private static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        v.draw(c);
        return b;
    }

    @Test
    public void widgetsInflateAndDraw() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setContentView(R.layout.view_widgets);
        String[] items = { "a", "b", "c", "d", "e" };
        DXGallery gallery = (DXGallery) a.findViewById(R.id.widget_gallery);
        gallery.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, items));
        NewStateListView list = (NewStateListView) a.findViewById(R.id.widget_list);
        list.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, items));
        RotateView rotate = (RotateView) a.findViewById(R.id.widget_rotate);
        Drawable logo = a.getResources().getDrawable(R.drawable.aside_logo);
        rotate.setDrawable(logo);
        rotate.startRotation(0.5f, true);
        // Running the queued main-looper work completes layout, so the widths and heights read
        // below are real laid-out sizes.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(logo.getIntrinsicWidth(), rotate.getWidth());
        assertNotEquals(Color.WHITE, draw(rotate).getPixel(rotate.getWidth() / 2, rotate.getHeight() / 2));
        // These two draws assert nothing and only require that drawing does not throw.
        draw(a.findViewById(R.id.widget_image));
        draw(list);

        // Unselected, the thumb only strokes its edge; selected, it darkens all of it.
        ThumbView thumb = (ThumbView) a.findViewById(R.id.widget_thumb);
        // Half the width serves as both coordinates, so the sampled pixel is the centre of a
        // square thumb, inside its stroked edge.
        int x = thumb.getWidth() / 2;
        assertEquals(Color.WHITE, draw(thumb).getPixel(x, x));
        thumb.setSelected(true);
        assertNotEquals(Color.WHITE, draw(thumb).getPixel(x, x));

        // A fling, however fast, moves one item.
        assertEquals(0, gallery.getSelectedItemPosition());
        // Down at x=400 and up at x=10 is a leftward drag of 390 px over 50 ms, and the fling
        // reports -20000 px/s, yet only one step, from 0 to 1, is expected.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 10, 0);
        MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0);
        gallery.onFling(down, up, -20000, 0);
        // The gallery's scroll reposts itself at once, so let the clock run frame by frame.
        for (int i = 0; i < 120; i++) {
            // 120 frames of 16 ms advance the clock by 1920 ms in all, and the scroll must settle
            // within that time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, gallery.getSelectedItemPosition());
    }

    @Test
    public void listDrawsMarkersOnMarkedRowsAlsoWhenScrolled() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is built in code with a null attribute set rather than inflated from the
        // layout.
        NewStateListView list = new NewStateListView(a, null);
        a.setContentView(list);
        // getItem returns "" for all 40 null entries, so the rows show no text that could colour
        // the sampled pixel.
        list.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, new String[40]) {
            public String getItem(int i) { return ""; }
        });
        list.markPosition(1);
        list.markPosition(21);
        // Rows 1 and 21 are marked, and with the first visible row at 0 or at 20, each marked row
        // is child index 1, so the marker has to follow the adapter position of a recycled row.
        for (int first : new int[] { 0, 20 }) {
            list.setSelection(first);
            shadowOf(Looper.getMainLooper()).idle();
            // The red marker sits at 80% of the width, 10 px below the top of the second row.
            assertNotEquals("row " + (first + 1), Color.WHITE, draw(list).getPixel((int) (0.8f * list.getWidth()) + 6,
                    list.getChildAt(1).getTop() + 16));
        }
    }
}
