/*
 * Hosts one web page in a WebView inside a toolbar activity and decides, link by link, whether a
 * URL stays in the view or goes to another app. onCreate sets up the WebView, attaches the two
 * inner clients and picks the first content from the launching Intent, the saved state or a string
 * resource. WebClient keeps the shared loading flag and the refresh menu item in step with page
 * loads, and routes each navigation through handleUrl by scheme. ChromeClient answers geolocation
 * prompts and can park the WebView callback in pendingGeoCallback/pendingGeoOrigin until
 * onRequestPermissionsResult receives request code 1.
 */
package com.mivorio.dev19570.app221280;

import android.Manifest;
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
import java.lang.reflect.Method;

public class Website619839 extends MivorioActivity {

    /**
     * Both location permissions are requested together, and the geolocation prompt counts as
     * granted only when both are held.
     */
    private static String[] LOCATION_PERMISSIONS = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    WebView webView;
    int activityId = -1;

    MenuItem refreshItem;

    private int lastIndex = -1;
    /**
     * When true, sms/smsto links skip the SMS intent and fall into the external-open branch of
     * handleUrl, as does any other URL not matched earlier.
     */
    private boolean openExternally = false;
    /**
     * Set by WebClient when a page starts and cleared when it finishes, so a menu created mid-load
     * can still show the refresh action view.
     */
    private boolean loading = false;
    /**
     * When false, every geolocation prompt from a page is denied at once and the WebView setting
     * is never turned on.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation callback and origin while a runtime permission request is
     * open; onRequestPermissionsResult answers and clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing webView, a
     * missing method or a failing call is ignored without any signal.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
        }
    }

    /**
     * Expanding the refresh item's action view is how loading is shown; it does nothing until
     * onCreateOptionsMenu has stored the item.
     */
    protected final void startRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    private static ParentChecker reachability = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website619839_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activityId is looked up only while it still holds the -1 sentinel.
        if (activityId == -1) {
            activityId = AppIdProvider.getActivityId(this);
        }

        this.setToolbarTitle(R.string.Website619839_activity_title);

        // The CookieSyncManager instance must exist before getInstance is used in onPause,
        // onResume and onPageFinished, so it is created here before any page loads.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // The flag is read once, so changing geolocationEnabled after onCreate does not change
        // this setting.
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and per-WebView third-party cookies are API 21 calls, so older
        // devices keep the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are switched on for every API level above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives all five zoom and viewport settings; the on-screen zoom buttons stay
        // hidden even when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // The download URL is offered to any app that handles its MIME type; if no app accepts
        // it, the URL falls back to a browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch(ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }

            }
        });


        // Starts empty, but getStringExtra returns null when the extra is missing, hence the null
        // check below.
        String page = "";
        Intent i = getIntent();
        if (i != null) {
            page = i.getStringExtra("com.mivorio.dev19570.app221280.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Website619839" + page;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            // An Intent page takes priority over saved state, and saved state over the default URL
            // from resources.
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Website619839_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.CONTENT, false);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a load has started, so the stored loading flag is applied
        // here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.CONTENT, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and only reaches the activity when there is no
        // earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            // Returns true even when webView is null, so the refresh item is always consumed here.
            if (webView != null) {
                webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded to the WebView, and cookie syncing stops while the
        // activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] grants) {
        // Request code 1 matches the requests made from ChromeClient; other codes, or a result
        // with no pending callback, go to the superclass.
        if (reqCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean allowed = false;
            // Allowed only if the result is non-empty and every entry is granted: [GRANTED,
            // DENIED] gives false, and an empty array from a cancelled request also gives false.
            if (grants.length > 0) {
                allowed = true;
                for (int grantResult : grants) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            // The third argument false means the answer is not remembered by the WebView, so the
            // page can prompt again later.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
            // Clearing both fields stops a later, unrelated result with code 1 from invoking a
            // stale callback.
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(reqCode, perms, grants);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView's back/forward list is written into the bundle that onCreate later passes to
        // restoreState.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // If both permissions are already held, the origin is allowed at once without
                // asking the user.
                if (ContextCompat.checkSelfPermission(Website619839.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website619839.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    callback.invoke(origin, true, false);
                }
                else {
                    // The callback is stored before any request or dialog, because the answer
                    // arrives later in onRequestPermissionsResult or in the dialog listeners.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // With no rationale needed for either permission, the system request is made
                    // directly; otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website619839.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website619839.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        ActivityCompat.requestPermissions(Website619839.this, LOCATION_PERMISSIONS, 1);
                    }
                    else {
                        String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website619839.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining in the dialog denies the origin without making
                                        // a system permission request.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website619839.this);
                        // Dismissing the dialog by back or an outside touch is treated the same as
                        // pressing cancel.
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        }).create().show();
                    }

                }
            }
            else {
                // Geolocation turned off for this screen means every origin is refused.
                callback.invoke(origin, false, false);
            }

        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota overflow grants twice the estimated size, so an estimate of 5 MB yields a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    private final class WebClient extends WebViewClient {
        /**
         * Remembers the last URL that was handled, so an about:blank navigation can replay or
         * reload it; it starts empty.
         */
        String lastUrl = "";

        private WebClient() {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clearing the flag here lets a later onCreateOptionsMenu leave the refresh item
            // collapsed.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Pushes cookies set by the finished page to storage straight away, rather than
            // waiting for the periodic sync.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Both the flag and the action view are updated, since the menu item may not exist
            // yet.
            loading = true;
            startRefreshing();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
            // Do nothing

        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Do nothing

        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is swallowed (true keeps the WebView from loading) and still
            // recorded as the last URL.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(webView, uri);
        }

        /**
         * This overload is used from API 24 and the String overload on older versions; both funnel
         * into handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            Uri uri = webResourceRequest.getUrl();
            return handleUrl(webView, uri);
        }

        /**
         * Records the URL before trying, so an about:blank replay can find it even if the launch
         * fails; any exception counts as failure.
         */
        private boolean launchActivity(String action, Uri data, int failMessage) {
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // A failMessage of 0 means a failed launch stays silent.
                if (failMessage != 0) {
                    Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds an SMS intent from the URI and its scheme; failure always shows the generic
         * no-app toast.
         */
        private boolean launchIntent(Uri data, String scheme) {
            lastUrl = data.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(data, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is handled here or elsewhere, and false only when the
         * WebView itself should load the URL. Checks run in order, so internal links and the fixed
         * schemes win over openExternally.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            // Internal links are always consumed, even when opening them fails and only a toast is
            // shown.
            if (UriUtils.isInternalLink(uri)) {
                if (!IntentUtils.openInternalLink(Website619839.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Phone links open the dialer rather than calling, and this happens whether or not
                // openExternally is set.
                launchActivity(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if ((!openExternally) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Schemes below are consumed whether or not their app launched, so the WebView
                // never tries to load them itself.
                launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternally) {
                String intentUri = null;
                Uri externalUri = null;
                try {
                    // URLs the WebView can load stay inside it; anything else is rebuilt as a
                    // fallback URI and sent to a browser.
                    if (UriUtils.isLoadableInWebView(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    else {
                        externalUri = IntentFactory.buildFallbackUri(uri);
                        intentUri = externalUri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), intentUri);
                        } catch(ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = intentUri;
                        return true;
                    }
                }
                catch(Exception e) {
                    // A missing browser is handled inside the try, so this catch covers other
                    // failures, such as while checking or building the fallback URI.
                    if (UriUtils.isLoadableInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (externalUri != null) {
                        // A non-null externalUri means the fallback URI was built before the
                        // failure, so its display form is shown and it becomes the last URL.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUri;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = urlString;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(urlString)) {
                // This exact asset address is left for the WebView to load, with no record kept.
                return false;
            }
            // about:blank: handle the last URL again or reload it
            else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Replays the previous target: external schemes are passed back through handleUrl,
                // and anything else is loaded again in the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                boolean isExternal = false;
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    if (("mivorio".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme))) {
                        isExternal = true;
                    }
                }
                if (isExternal) {
                    handleUrl(view, lastUri);
                    return true;
                }
                else {
                    // reload the last URL in the WebView
                    view.loadUrl(lastUrl);
                    return true;
                }
            }
            // Any URL not claimed above loads in the WebView and becomes the last URL.
            lastUrl = urlString;
            return false;
        }
    }
}
