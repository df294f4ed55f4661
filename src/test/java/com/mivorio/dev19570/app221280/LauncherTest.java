package com.mivorio.dev19570.app221280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheSectionsAndOpensTheTappedOne() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = launcher.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(8, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
        shadowOf(list).performItemClick(5);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Twitter13128.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void upFromASectionReturnsToTheLauncher() {
        Website269700 section = Robolectric.setupActivity(Website269700.class);
        assertTrue(shadowOf(section).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(section).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(section.isFinishing());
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
        activity.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }
}
