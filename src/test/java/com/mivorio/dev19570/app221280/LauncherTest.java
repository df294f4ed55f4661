/*
 * Tests the launcher under Robolectric. It checks that the list shows the titles from
 * activity_000_titles and that a tapped row starts its section. It checks that a section logs its
 * screen view under the "Analytics" tag only once paused, and that up leads back to MainActivity.
 * It also checks that the ThemeResourceId extra changes the resolved accent color.
 */
package com.mivorio.dev19570.app221280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheSectionsAndOpensTheTappedOne() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = launcher.getResources().getStringArray(R.array.activity_000_titles);
        // Eight rows, each compared in order with its title string.
        assertEquals(8, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
        // Row 5 starts Twitter13128.
        shadowOf(list).performItemClick(5);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Twitter13128.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aSectionSendsItsScreenViewWhenPausedAndUpReturnsToTheLauncher() throws Exception {
        // The first section opened shows the interstitial, which sends what is pending; the
        // second opens without one.
        InterstitialHelperBase.currentInterstitial = null;
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // Section 1 is opened first so it takes the interstitial, and section 0 then opens without
        // one.
        open(launcher, 1);
        ActivityController<? extends Activity> controller = open(launcher, 0);
        Activity section = controller.get();
        String screenView = "Website / Screen View / " + section.getString(R.string.Website269700_activity_title);
        // The screen view is not logged on opening, only once the section is paused.
        assertFalse(sent(screenView));
        controller.pause();
        assertTrue(sent(screenView));

        // The home item sends an up intent to MainActivity and finishes the section.
        assertTrue(shadowOf(section).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(section).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(section.isFinishing());
    }

    private static ActivityController<? extends Activity> open(MainActivity launcher, int position) throws Exception {
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    private static boolean sent(String event) {
        // Events reach the log under the "Analytics" tag as "category / action / label", the form
        // built in screenView.
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals(event));
    }

    @Test
    public void theThemeResourceIdExtraSetsTheTheme() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website269700.class)
                .putExtra("ThemeResourceId", R.style.ActivityTheme_Rss90915);
        Website269700 themed = Robolectric.buildActivity(Website269700.class, intent).setup().get();
        Website269700 plain = Robolectric.setupActivity(Website269700.class);
        assertEquals(0xFF2E7D32, accent(themed));
        assertEquals(0xFFFF6F00, accent(plain));
    }

    private static int accent(Website269700 activity) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so data holds the final color value rather than a resource
        // reference.
        activity.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }
}
