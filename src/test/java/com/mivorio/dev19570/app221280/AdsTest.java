/*
 * Runs the ad code under Robolectric. Covered are the banner of a section opened from the
 * launcher, the interstitial shown on section opening and reloaded after close, the interstitial's
 * stored expiration, AdView's size check, ActionUtils' install-state handling and postbacks,
 * package name parsing, PlacementType codes and OpenLinkAction. openSection, placeholderText and
 * spec are shared helpers. The @Before method clears the static current interstitial so no test
 * sees one left by another.
 */
package com.mivorio.dev19570.app221280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.PlacementType;
import com.facebook.ads.internal.action.ActionUtils;
import com.facebook.ads.internal.action.OpenLinkAction;
import com.facebook.ads.internal.action.PackageCheck;
import com.facebook.ads.internal.logging.AdLogger;
import com.facebook.ads.internal.nativeads.NativeAdTypeEnum;
import com.facebook.ads.internal.protocol.AdErrorType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The shared-preferences file and key where FacebookInterstitialHelper keeps its expiration
     * time in epoch milliseconds.
     */
    private static final String PREFS = "com.mivorio.dev19570.app221280.fan_interstitial";
    private static final String EXPIRATION = "fanInterstitialAdExpiration";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noInterstitialOnScreen() {
        // currentInterstitial is static and outlives each test, so it is reset before every one.
        InterstitialHelperBase.currentInterstitial = null;
    }

    /** Taps the section at the position on the launcher and opens the screen it starts. */
    private static Activity openSection(MainActivity main, int position) throws Exception {
        // The launcher's section list is the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
        Intent section = shadowOf(main).getNextStartedActivity();
        // The started intent names the section's class; setup runs it through create, start and
        // resume.
        return Robolectric.buildActivity(
                Class.forName(section.getComponent().getClassName()).asSubclass(Activity.class), section).setup().get();
    }

    private static String placeholderText(ViewGroup adContainer) {
        // Each ad container shows its placeholder as a TextView in its first child.
        return ((TextView) adContainer.getChildAt(0)).getText().toString();
    }

    @Test
    public void screenFromLauncherShowsBannerAndAsksAgainOnceWhenItFails() throws Exception {
        // A debuggable app puts the viewability overlay on each banner.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Activity screen = openSection(Robolectric.setupActivity(MainActivity.class), 0);

        LinearLayout layout = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        AdView banner = (AdView) layout.getChildAt(0);
        assertEquals(app.getString(R.string.ad_placement_content), banner.getPlacementId());
        assertEquals("Ad", placeholderText(banner));

        // A failed banner is asked for again through onDelayedAdLoad, once.
        banner.adController.adapterListener.onAdError(AdErrorType.NO_ADAPTER_ON_LOAD);
        AdView retried = (AdView) layout.getChildAt(0);
        assertNotSame(banner, retried);
        assertEquals("Ad", placeholderText(retried));
        retried.adController.adapterListener.onAdError(AdErrorType.NO_ADAPTER_ON_LOAD);
        // The second failure does not replace the banner again.
        assertSame(retried, layout.getChildAt(0));

        // Destroying twice must not throw and leaves the banner with no children.
        banner.destroy();
        banner.destroy();
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void interstitialIsShownWhenSectionOpensAndNextLoadsAfterClose() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Opening section 1 is what shows the interstitial dialog; the close button's parent holds
        // the placeholder.
        openSection(main, 1);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertEquals("Ad", placeholderText((ViewGroup) ad.findViewById(android.R.id.closeButton).getParent()));
        assertTrue(InterstitialHelperBase.currentInterstitial instanceof FacebookInterstitialHelper);

        ad.findViewById(android.R.id.closeButton).performClick();
        // Dismissal work is posted to the main looper, so it is run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isShowing());
        assertNull(InterstitialHelperBase.currentInterstitial);

        // The next one loaded on dismissal and is shown at the next opening.
        openSection(main, 2);
        // A different dialog proves the next interstitial was loaded, not the old one shown again.
        assertNotSame(ad, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void interstitialShowsOnceAndIsDroppedAfter45Minutes() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
        FacebookInterstitialHelper helper = new FacebookInterstitialHelper("placement");

        long before = System.currentTimeMillis();
        assertTrue(helper.initialize(activity));
        long expiration = prefs.getLong(EXPIRATION, -1L);
        // 2700000 ms is 45 minutes (45 × 60 × 1000), bounded by clock readings taken before and
        // after initialize.
        assertTrue(expiration >= before + 2700000L && expiration <= System.currentTimeMillis() + 2700000L);
        assertTrue(helper.isReadyToShow(activity));

        // Past the stored time the ad is dropped and the stored time cleared to -1.
        prefs.edit().putLong(EXPIRATION, before - 1).apply();
        assertFalse(helper.isReadyToShow(activity));
        assertNull(helper.interstitialAd);
        assertEquals(-1L, prefs.getLong(EXPIRATION, 0L));

        // show checks the expiration too: a past stored time drops the ad instead of showing it.
        helper.initialize(activity);
        prefs.edit().putLong(EXPIRATION, before - 1).apply();
        assertFalse(helper.show(activity));
        assertNull(helper.interstitialAd);

        // -1 is never expired; a shown ad is not shown twice.
        helper.initialize(activity);
        prefs.edit().putLong(EXPIRATION, -1L).apply();
        assertTrue(helper.isReadyToShow(activity));
        assertTrue(helper.show(activity));
        assertFalse(helper.show(activity));
    }

    @Test
    public void adViewRefusesTheInterstitialSize() {
        // Both the interstitial size and no size at all are refused.
        assertThrows(IllegalArgumentException.class, () -> new AdView(app, "placement", AdSize.INTERSTITIAL));
        assertThrows(IllegalArgumentException.class, () -> new AdView(app, "placement", null));
    }

    /**
     * Builds an ActionSpec that returns the given check, package names and postback URL unchanged.
     */
    private static ActionUtils.ActionSpec spec(final PackageCheck check, final Collection<String> packages,
            final String postbackUrl) {
        return new ActionUtils.ActionSpec() {
            @Override
            public Collection<String> getPackageNames() {
                return packages;
            }

            @Override
            public PackageCheck getPackageCheck() {
                return check;
            }

            @Override
            public String getPostbackUrl() {
                return postbackUrl;
            }
        };
    }

    @Test
    public void tryHandleActionWhenTheInstallStateMatchesTheCheck() {
        AdLogger logger = new AdLogger();
        Collection<String> installed = Collections.singleton(app.getPackageName());
        Collection<String> missing = Collections.singleton("org.example.missing");

        // Each false case: no check, a NONE check, null or empty packages, INSTALLED with the
        // package absent, and NOT_INSTALLED with it present.
        assertFalse(ActionUtils.tryHandleAction(app, spec(null, installed, "http://p/0"), logger));
        assertFalse(ActionUtils.tryHandleAction(app, spec(PackageCheck.NONE, installed, "http://p/0"), logger));
        assertFalse(ActionUtils.tryHandleAction(app, spec(PackageCheck.INSTALLED, null, "http://p/0"), logger));
        assertFalse(ActionUtils.tryHandleAction(app, spec(PackageCheck.INSTALLED, Collections.<String>emptySet(), "http://p/0"), logger));
        assertFalse(ActionUtils.tryHandleAction(app, spec(PackageCheck.INSTALLED, missing, "http://p/0"), logger));
        assertFalse(ActionUtils.tryHandleAction(app, spec(PackageCheck.NOT_INSTALLED, installed, "http://p/0"), logger));
        // For INSTALLED, one present package in the list is enough; the empty postback URL sends
        // nothing.
        assertTrue(ActionUtils.tryHandleAction(app,
                spec(PackageCheck.INSTALLED, Arrays.asList("org.example.missing", app.getPackageName()), ""), logger));
        assertTrue(ActionUtils.tryHandleAction(app, spec(PackageCheck.NOT_INSTALLED, missing, "http://p/1"), logger));

        // Only a handled action with a URL posts back.
        assertEquals(1, ShadowLog.getLogsForTag("AdLogger").size());
        // The single log line is the postback of the call with a non-empty URL, so the empty one
        // above was not posted.
        assertEquals("postback http://p/1", ShadowLog.getLogsForTag("AdLogger").get(0).msg);
    }

    @Test
    public void parsePackageNamesGivesTheDistinctNamesOrNull() throws Exception {
        assertNull(ActionUtils.parsePackageNames(null));
        // An empty array gives null rather than an empty set, and the duplicate "a.b" collapses.
        assertNull(ActionUtils.parsePackageNames(new JSONArray()));
        assertEquals(new HashSet<>(Arrays.asList("a.b", "c.d")),
                ActionUtils.parsePackageNames(new JSONArray("[\"a.b\",\"c.d\",\"a.b\"]")));
    }

    @Test
    public void placementTypeFromCodeDefaultsToFirst() {
        // Code 0 and the unknown 99 both map to FIRST.
        assertEquals(PlacementType.FIRST, PlacementType.fromCode(0));
        assertEquals(PlacementType.FIRST, PlacementType.fromCode(NativeAdTypeEnum.FIRST));
        assertEquals(PlacementType.SECOND, PlacementType.fromCode(NativeAdTypeEnum.SECOND));
        assertEquals(PlacementType.THIRD, PlacementType.fromCode(NativeAdTypeEnum.THIRD));
        assertEquals(PlacementType.FIRST, PlacementType.fromCode(99));
    }

    @Test
    public void openLinkActionViewsTheLink() {
        Uri uri = Uri.parse("https://example.org/offer");
        new OpenLinkAction(app, new AdLogger(), "tracking", uri).execute();
        // The view intent is started from the application, so it is read from the application's
        // shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getData());
    }
}
