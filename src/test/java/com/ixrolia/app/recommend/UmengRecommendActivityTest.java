/*
 * Opens the main screen with the recommend button enabled, taps it, and follows the started intent
 * to UmengRecommendActivity. The recommend screen fills the first tab's list when it opens and
 * leaves the second tab's list without an adapter until that tab is first clicked. Clicking a tab
 * shows its container and hides the other one, and the second tab keeps the same adapter on later
 * visits.
 */
package com.ixrolia.app.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrolia.app.R;
import com.ixrolia.app.activity.IxroLiaActivity;
import com.ixrolia.app.config.AppConfig;
import com.ixrolia.app.update.UpdateChecker;
import com.ixrolia.app.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The top bar's recommend button opens the two-tab recommend screen. */
@RunWith(RobolectricTestRunner.class)
public class UmengRecommendActivityTest {

    @Test
    public void recommendButtonOpensTabsLoadingSecondOnFirstClick() {
        UpdateChecker.newVersionCode = 0; // no update ask at start
        // The preference must be true before the main screen is built for the recommend button to
        // show.
        SharedPrefs.setBoolean(RuntimeEnvironment.getApplication(), AppConfig.SHOW_RECOMMEND_KEY, true);
        IxroLiaActivity main = Robolectric.buildActivity(IxroLiaActivity.class).setup().get();
        View button = main.findViewById(R.id.main_recommend_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The click only records the start, so the screen is then built from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UmengRecommendActivity.class.getName(), intent.getComponent().getClassName());

        UmengRecommendActivity screen = Robolectric.buildActivity(UmengRecommendActivity.class, intent).setup().get();
        ListView first = (ListView) screen.findViewById(R.id.umeng_ads_list1);
        ListView second = (ListView) screen.findViewById(R.id.umeng_ads_list2);
        assertNotNull(first.getAdapter());
        // The second tab has no adapter yet; it gets one only on its first click.
        assertNull(second.getAdapter());
        assertEquals(View.GONE, screen.findViewById(R.id.umeng_ads2_container).getVisibility());

        // This is the view clicked to switch to tab 2; smart_theme_tabRg is clicked later to
        // switch back.
        View tab2 = screen.findViewById(R.id.umeng_ads_tabRg);
        tab2.performClick();
        ListAdapter loaded = second.getAdapter();
        assertNotNull(loaded);
        assertEquals(View.GONE, screen.findViewById(R.id.umeng_ads1_container).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.umeng_ads2_container).getVisibility());

        screen.findViewById(R.id.smart_theme_tabRg).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.umeng_ads1_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.umeng_ads2_container).getVisibility());
        // A second visit to tab 2 keeps the list it loaded.
        tab2.performClick();
        // assertSame checks identity, so a rebuilt adapter with equal content would fail.
        assertSame(loaded, second.getAdapter());
    }
}
