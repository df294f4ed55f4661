/*
 * Shows a WebView page inside the app's toolbar activity. onCreate sets up the WebView with
 * ChromeClient, which handles geolocation prompts and storage quota, and PageClient, which routes
 * URLs. It then loads an asset page named by an intent extra, the saved state, or the default page
 * from resources. PageClient sends tel, mailto, geo, market and vnd.youtube links to other apps
 * and records the last handled URL in currentUrl. A geolocation prompt that needs a runtime
 * permission is held in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers it for request code 1.
 */
package com.mivorio.dev19570.app221280;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage293552 extends MivorioActivity {
    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    MenuItem refreshItem;
    /**
     * -1 means not yet assigned. onCreate fills it from AppIdProvider only in that case.
     */
    int activityId = -1;
    WebView webView;
    /**
     * While this is true, the external-link block in handleUrl returns for every URL that reaches
     * it. The sms branch, the asset URL check and the about:blank handling then never run.
     */
    private boolean externalLinks = true;
    /**
     * Starts false, so onCreate leaves WebView geolocation off and ChromeClient denies each
     * prompt.
     */
    private boolean geolocationEnabled = false;
    private String pendingGeoOrigin = null;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private int pendingIndex = -1;
    /**
     * True between onPageStarted and onPageFinished. It lets onCreateOptionsMenu show the loading
     * state when the menu is built during a load.
     */
    private boolean pageLoading = false;
    private boolean zoomEnabled = true;

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates it needs.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Custompage293552.this.geolocationEnabled) {
                // If both permissions are already granted, the origin is allowed at once, with
                // retain set to false.
                if (ContextCompat.checkSelfPermission(Custompage293552.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage293552.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Held until the user answers the rationale dialog or the system permission
                // request.
                Custompage293552.this.pendingGeoCallback = callback;
                Custompage293552.this.pendingGeoOrigin = origin;
                // When the system asks for a rationale, a dialog explains first. OK requests the
                // permissions; Cancel or dismissing the dialog denies the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage293552.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage293552.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Custompage293552.this.pendingGeoCallback.invoke(Custompage293552.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage293552.this, Custompage293552.LOCATION_PERMISSIONS, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new AlertDialog.Builder(Custompage293552.this).setMessage(Custompage293552.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Custompage293552.this.pendingGeoCallback.invoke(Custompage293552.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                } else {
                    ActivityCompat.requestPermissions(Custompage293552.this, Custompage293552.LOCATION_PERMISSIONS, 1);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * The last URL handled or loaded, starting empty. The about:blank branch replays it.
         */
        String currentUrl = "";

        private PageClient() {
        }

        /**
         * Decides for each navigation whether the WebView loads it (false) or the app handles it
         * (true). Checks run in this order: internal app links, tel, sms/smsto (only when
         * externalLinks is off), mailto, geo, market, vnd.youtube, then either the external-link
         * rule or the about:blank handling. Most paths update currentUrl so that a later
         * about:blank can be sent back.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlStr = url.toString();
            // Internal links are always consumed, even when opening them fails. A failure shows a
            // toast naming the URL.
            if (UriUtils.isInternalLink(url)) {
                if (!IntentUtils.openInternalLink(Custompage293552.this, url)) {
                    Toast.makeText(Custompage293552.this.getApplicationContext(), Custompage293552.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayString(url)}), Toast.LENGTH_SHORT).show();
                }
                this.currentUrl = url.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is normalized before it is handed to the DIAL action, which opens
                // the dialer with the number filled in.
                launchIntent("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.normalizeTelUri(url), 5432), R.string.dialer_not_available);
                return true;
            } else {
                if (!Custompage293552.this.externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchUri(IntentFactory.buildUri(url, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(url, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(url, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(url, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(url, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                if (Custompage293552.this.externalLinks) {
                    // Links the WebView should not load are opened outside the app
                    String externalUrl = null;
                    Uri uri = null;
                    try {
                        // URLs the WebView can load stay in it. Anything else goes to a browser
                        // through a fallback URI, with a toast if no browser exists.
                        if (UriUtils.isLoadableInWebView(url)) {
                            this.currentUrl = urlStr;
                            return false;
                        }
                        uri = IntentFactory.buildFallbackUri(url);
                        externalUrl = uri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Custompage293552.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.currentUrl = externalUrl;
                        return true;
                    } catch (Exception e2) {
                    }
                    // Reached only when something in the try block threw an exception other than
                    // ActivityNotFoundException. The toast shows the fallback URI if one was
                    // built, otherwise the original URL. The navigation is consumed on every path.
                    if (UriUtils.isLoadableInWebView(url)) {
                        Toast.makeText(Custompage293552.this.getApplicationContext(), Custompage293552.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.shortenForDisplay(UriUtils.getDisplayString(url))}), Toast.LENGTH_SHORT).show();
                    } else if (uri != null) {
                        Toast.makeText(Custompage293552.this.getApplicationContext(), Custompage293552.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                        this.currentUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Custompage293552.this.getApplicationContext(), Custompage293552.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayString(url)}), Toast.LENGTH_SHORT).show();
                    }
                    this.currentUrl = urlStr;
                    return true;
                }
                if ("file:///android_asset/webkit/".equals(urlStr)) {
                    return false;
                }
                // about:blank replays the last recorded URL. If its scheme is one of the
                // app-handled ones, it goes back through handleUrl so the app is launched again;
                // otherwise the WebView reloads it. Example: if currentUrl has scheme mailto, the
                // mail app opens again instead of a blank page.
                if ("about:blank".equalsIgnoreCase(urlStr)) {
                    Uri uri2 = Uri.parse(this.currentUrl);
                    boolean shouldLoadFile = false;
                    if (uri2 != null) {
                        String loadingScheme = uri2.getScheme();
                        shouldLoadFile = "mivorio".equals(loadingScheme) || "tel".equals(loadingScheme) || "mailto".equals(loadingScheme) || "geo".equals(loadingScheme) || "market".equals(loadingScheme) || "vnd.youtube".equals(loadingScheme) || "sms".equals(loadingScheme) || "smsto".equals(loadingScheme);
                    }
                    if (shouldLoadFile) {
                        handleUrl(view, uri2);
                        return true;
                    }
                    view.loadUrl(this.currentUrl);
                    return true;
                }
                this.currentUrl = urlStr;
                return false;
            }
        }

        /**
         * Records the URI as currentUrl before launching so that about:blank can replay it. Any
         * exception shows the given toast, unless the id is 0, and returns false. handleUrl
         * ignores that result and consumes the navigation either way.
         */
        private boolean launchIntent(String action, Uri uri, int noAppMsgResId) {
            this.currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Custompage293552.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (noAppMsgResId != 0) {
                    Toast.makeText(Custompage293552.this.getApplicationContext(), noAppMsgResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Follows the same pattern for sms and smsto. The intent comes from
         * IntentUtils.createSmsIntent, and failure shows a fixed toast.
         */
        private boolean launchUri(Uri uri, String scheme) {
            this.currentUrl = uri.toString();
            try {
                Custompage293552.this.startActivity(IntentUtils.createSmsIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage293552.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Ends the loading state and flushes cookies through CookieSyncManager. The manager must
         * already have been created in onCreate.
         */
        public final void onPageFinished(WebView view, String url) {
            Custompage293552.this.pageLoading = false;
            if (Custompage293552.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Custompage293552.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Expands the refresh action view to show loading. onCreateOptionsMenu repeats this when
         * the menu appears later.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Custompage293552.this.pageLoading = true;
            Custompage293552.this.updateRefreshItem();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Newer systems pass a request object, and the String overload below serves earlier ones.
         * Both paths end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * A null or empty URL is consumed without loading, and currentUrl takes that value.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            this.currentUrl = url;
            return true;
        }
    }

    /**
     * Returns false if any path segment is "..", so onCreate falls back to the default page.
     * Example: an extra of /../x.html gives a segment list containing "..", which fails.
     */
    private static boolean hasNoParentSegments(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. If the method is
     * missing or the call throws, nothing happens and the activity goes on.
     */
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * An expanded refresh item marks a load in progress; onPageFinished collapses it.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage293552_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.activityId == -1) {
            this.activityId = AppIdProvider.getActivityId(this);
        }
        setToolbarTitle(R.string.Custompage293552_activity_title);
        // CookieSyncManager must be created before getInstance is called in onPageFinished,
        // onPause and onResume.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        // Turned on only when geolocationEnabled is set, and its initializer is false.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, with the path built from the
        // package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The single zoomEnabled flag drives pinch zoom, overview mode and wide viewport together,
        // while on-screen zoom buttons stay hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is offered to any app that can view the URL with its MIME type. If none
        // exists, the URL goes to the browser instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Custompage293552.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(Custompage293552.this.webView.getContext(), url);
                }
            }
        });
        String startPage = "";
        Intent data = getIntent();
        if (data != null) {
            startPage = data.getStringExtra("com.mivorio.dev19570.app221280.NAVIGATION_PAGE");
        }
        // With no extra, saved WebView state is restored after recreation, otherwise the resource
        // page loads. With an extra, saved state is ignored and the asset page loads again.
        if (startPage == null || startPage.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage293552_webview_content));
            }
        } else {
            String pageUrl = "file:///android_asset/Custompage293552" + startPage;
            if (hasNoParentSegments(pageUrl)) {
                this.webView.loadUrl(pageUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage293552_webview_content));
            }
        }
        // onDelayedAdLoad repeats this same ad load into contentAdLayout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.CONTENT, false);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.CONTENT, false);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps back through the WebView history before leaving the activity.
        if (KeyEvent.KEYCODE_BACK != keyCode || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    /**
     * Only the refresh item is handled here. It reloads the current page, and the page callbacks
     * then update the item's loading state.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    /**
     * Pauses the WebView and stops cookie syncing while the activity is in the background;
     * onResume reverses both steps.
     */
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Answers the held geolocation prompt only for request code 1 and only while a callback is
     * waiting. Access is allowed only if the result array is non-empty and every entry is granted;
     * an empty array denies. The held pair is then cleared so the prompt is answered once.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allowed = false;
        if (grantResults.length > 0) {
            boolean deniedFound = false;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    deniedFound = true;
                    break;
                }
            }
            if (!deniedFound) {
                allowed = true;
            }
        }
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        // The WebView state is saved beside the activity's. onRestoreInstanceState never runs,
        // and onCreate restores it only when no start page extra is present.
        super.onSaveInstanceState(outState);
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
