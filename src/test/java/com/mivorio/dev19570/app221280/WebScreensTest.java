/*
 * Drives every web screen activity through Robolectric: it launches each screen from the launcher
 * list, feeds links to its WebViewClient, sends geolocation prompts to its WebChromeClient and
 * uses its toolbar refresh item. Started intents, loaded URLs and toasts are read back from
 * shadows. Turning checkActivities off lets an intent start with no app to take it, so the test
 * can check the intent. Turning it on makes the same start fail, which exercises the screen's "no
 * app" toast. Some tests depend on the order of calls, because about:blank acts on whichever link
 * came before it.
 */
package com.mivorio.dev19570.app221280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Extra key under which an internal link passes the page path; it must match the key the
     * screens read.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev19570.app221280.NAVIGATION_PAGE";

    /** The web screens, in the launcher's order, and the page each shows first. */
    private static final Class<?>[] SCREENS = {Website269700.class, Website270485.class,
            Website619839.class, Website619842.class, Custompage293552.class};
    /**
     * Parallel to SCREENS by index: each resource holds the URL that screen loads first.
     */
    private static final int[] CONTENTS = {R.string.Website269700_webview_content,
            R.string.Website270485_webview_content, R.string.Website619839_webview_content,
            R.string.Website619842_webview_content, R.string.Custompage293552_webview_content};

    /**
     * The cast is needed because SCREENS holds Class<?>.
     */
    @SuppressWarnings("unchecked")
    private static Activity open(Class<?> screen, Intent intent) {
        // setup() runs create, start and resume, so the WebView and its clients are in place
        // before a test reads them.
        return Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
    }

    private static Activity open(Class<?> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    /** A link as the WebView of API 24 and later passes it to the screen's own WebViewClient. */
    private static boolean follow(Activity screen, final String url) {
        // The proxy answers getUrl only; every other method returns null, so these tests hold only
        // while the client reads nothing but the URL from the request.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : null);
        WebView webView = webView(screen);
        // True means the client handled the link itself; false lets the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    private static String text(int resId, Object... args) {
        // Formats a string resource with its arguments so it can be compared with toast text.
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    @Test
    public void eachScreenOpenedFromTheLauncherLoadsItsPage() {
        for (int i = 0; i < SCREENS.length; i++) {
            // A fresh launcher on each pass keeps intents started on one pass out of the next
            // pass's queue.
            MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
            ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            shadowOf(list).performItemClick(i);
            // The launcher may show its interstitial ad as well; find the screen's intent.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            // Drops intents for other activities until the screen's own intent turns up; null
            // means the queue ran out.
            while (intent != null && !SCREENS[i].getName().equals(intent.getComponent().getClassName())) {
                intent = shadowOf(launcher).getNextStartedActivity();
            }
            assertNotNull(SCREENS[i].getName(), intent);
            Activity screen = open(SCREENS[i], intent);
            assertEquals(text(CONTENTS[i]), shadowOf(webView(screen)).getLastLoadedUrl());
        }
    }

    @Test
    public void schemeLinksStartTheirIntentsAndSayWhenNoAppTakesThem() {
        String[][] links = {
                // link, action, data of the intent
                {"tel:+15550100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"tel://5550100", Intent.ACTION_DIAL, "tel:5550100"},
                {"mailto:hello@example.com", Intent.ACTION_VIEW, "mailto:hello@example.com"},
                {"geo:52.52,13.40?q=Berlin", Intent.ACTION_VIEW, "geo:52.52,13.40?q=Berlin"},
                {"market://details?id=com.example.app", Intent.ACTION_VIEW, "market://details?id=com.example.app"},
                {"vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW, "vnd.youtube:dQw4w9WgXcQ"},
                {"sms:5550100?body=Fish%20%26%20chips", Intent.ACTION_SENDTO, "sms:5550100"},
        };
        // Parallel to links by index: the toast each link gives when no app takes it.
        int[] messages = {R.string.dialer_not_available, R.string.dialer_not_available,
                R.string.no_email_clients_configured, R.string.no_app_found_to_open_map_location,
                R.string.no_app_found_to_open_market_link, R.string.no_app_found_to_open_url,
                R.string.no_app_found_to_open_url};
        for (Class<?> type : SCREENS) {
            // With checking off, starting an intent that no app resolves still succeeds and is
            // recorded.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            Activity screen = open(type);
            // In these tests only Custompage293552 has external links on.
            boolean externalLinks = type == Custompage293552.class;
            for (String[] link : links) {
                assertTrue(link[0], follow(screen, link[0]));
                Intent started = shadowOf(screen).getNextStartedActivity();
                if (externalLinks && link[0].startsWith("sms:")) {
                    // With external links on, sms: skips its own branch and goes to the browser.
                    assertEquals(Intent.ACTION_VIEW, started.getAction());
                    assertEquals(link[0], started.getDataString());
                } else {
                    assertEquals(type + " " + link[0], link[1], started.getAction());
                    assertEquals(link[2], Uri.decode(started.getDataString()));
                }
                // The encoded body, %20%26%20, must arrive decoded as " & " in the sms_body extra.
                if (link[1].equals(Intent.ACTION_SENDTO) && !externalLinks) {
                    assertEquals("Fish & chips", started.getStringExtra("sms_body"));
                }
            }
            // With checking on, every start now fails, so each link must end in its toast and
            // record no intent.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            for (int i = 0; i < links.length; i++) {
                // Clearing toasts keeps a toast from an earlier link from passing the assertion.
                ShadowToast.reset();
                assertTrue(follow(screen, links[i][0]));
                assertNull(shadowOf(screen).getNextStartedActivity());
                assertEquals(type + " " + links[i][0], text(messages[i]), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void internalLinkOpensTheNamedScreenOnItsPageAndAnUnknownScreenFails() throws Exception {
        Activity about = open(Custompage293552.class);
        InputStream index = about.getAssets().open("Custompage293552/index.html");
        // The \A delimiter matches only at the start of input, so next() returns the whole file.
        String page = new Scanner(index, "UTF-8").useDelimiter("\\A").next();
        // The page itself carries the internal link, so the link followed below is one a reader
        // can tap.
        assertTrue(page.contains("href=\"mivorio://Custompage293552/contact.html\""));

        assertTrue(follow(about, "mivorio://Custompage293552/contact.html"));
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(Custompage293552.class.getName(), intent.getComponent().getClassName());
        // The host names the target screen, and the path, with its leading slash, travels as the
        // extra.
        assertEquals("/contact.html", intent.getStringExtra(NAVIGATION_PAGE));
        Activity contact = open(Custompage293552.class, intent);
        // The page loads from the screen's own asset folder.
        assertEquals("file:///android_asset/Custompage293552/contact.html",
                shadowOf(webView(contact)).getLastLoadedUrl());
        assertNotNull(contact.getAssets().open("Custompage293552/contact.html"));

        Activity website = open(Website270485.class);
        // An unknown screen is still taken by the client but starts nothing; the toast names the
        // link without its scheme.
        assertTrue(follow(website, "mivorio://Nowhere/page.html"));
        assertNull(shadowOf(website).getNextStartedActivity());
        assertEquals(text(R.string.failed_to_open_url, "Nowhere/page.html"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customPageWithAParentPathFallsBackToItsContent() {
        // A path that climbs out of the asset folder is not loaded; the screen falls back to its
        // default content.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custompage293552.class)
                .putExtra(NAVIGATION_PAGE, "/../../shared_prefs/settings.xml");
        Activity about = open(Custompage293552.class, intent);
        assertEquals(text(R.string.Custompage293552_webview_content), shadowOf(webView(about)).getLastLoadedUrl());
    }

    @Test
    public void withExternalLinksWebLinksStayInTheWebViewAndOthersGoToTheBrowser() {
        Activity about = open(Custompage293552.class);
        // With external links on, a web link returns false and stays in the WebView, starting
        // nothing.
        assertFalse(follow(about, "https://www.example.com/team"));
        assertNull(shadowOf(about).getNextStartedActivity());

        // Each row pairs a link with the data of the view intent it starts. An ftp link passes
        // unchanged. An intent: link with a fallback URL opens the decoded fallback. Without one,
        // it opens the market page for its package.
        String[][] links = {
                {"ftp://files.example.com/menu.pdf", "ftp://files.example.com/menu.pdf"},
                {"intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                        + "S.browser_fallback_url=https%3A%2F%2Fwww.example.com%2Fscanner;end",
                        "https://www.example.com/scanner"},
                {"intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end",
                        "market://details?id=com.example.scanner"},
        };
        for (String[] link : links) {
            assertTrue(follow(about, link[0]));
            Intent started = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link[1], started.getDataString());
        }

        // An intent: link that cannot be parsed names the link in its message.
        String broken = "intent://scan/#Intent;X.key=value;end";
        assertTrue(follow(about, broken));
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals(text(R.string.failed_to_open_url, "scan/#Intent;X.key=value;end"), ShadowToast.getTextOfLatestToast());

        // Now the browser intent for the ftp link cannot resolve, so the generic "no app" toast
        // shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowToast.reset();
        assertTrue(follow(about, links[0][0]));
        assertEquals(text(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutBlankRepeatsAnInterceptedLinkReloadsAPageLinkAndEmptyUrlsAreSwallowed() {
        Activity screen = open(Website619839.class);
        WebView webView = webView(screen);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Following about:blank after an intercepted link runs that link again, so a second dial
        // intent with the same data is started.
        assertTrue(follow(screen, "tel:5550100"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(follow(screen, "about:blank"));
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, again.getAction());
        assertEquals("tel:5550100", again.getDataString());

        // A page link returns false, yet about:blank afterwards reloads it through the WebView,
        // starting no intent.
        assertFalse(follow(screen, "https://www.example.net/blog/post-1"));
        assertTrue(follow(screen, "about:blank"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("https://www.example.net/blog/post-1", shadowOf(webView).getLastLoadedUrl());

        // An empty URL through the String overload is swallowed: true, nothing started, and the
        // loaded URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, ""));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("https://www.example.net/blog/post-1", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void geolocationPromptsAreRefusedAsEachScreensFlagSays() {
        // The permissions are granted so that any refusal comes from the screen's own flag.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        for (Class<?> type : SCREENS) {
            Activity screen = open(type);
            // An array lets the lambda hand its arguments back to the test.
            final Object[] answer = new Object[3];
            GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
                answer[0] = origin;
                answer[1] = allow;
                answer[2] = retain;
            };
            shadowOf(webView(screen)).getWebChromeClient()
                    .onGeolocationPermissionsShowPrompt("https://maps.example.com", callback);
            assertEquals(type.getName(), "https://maps.example.com", answer[0]);
            // Every screen refuses and does not retain the answer, and none asks for the runtime
            // permission.
            assertEquals(false, answer[1]);
            assertEquals(false, answer[2]);
            assertNull(shadowOf(screen).getLastRequestedPermission());
        }
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileThePageLoads() {
        Activity screen = open(Website619842.class);
        // Runs work posted to the main thread during setup before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = webView(screen);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        client.onPageStarted(webView, "https://shop.example.com/", null);
        // The refresh item's expanded action view shows progress between page start and page
        // finish.
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, "https://shop.example.com/");
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Clicking refresh reloads exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
