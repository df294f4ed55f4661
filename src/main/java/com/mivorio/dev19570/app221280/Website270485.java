/*
 * Shows one in-app web page and sends links that the WebView should not load itself to other apps.
 * onCreate picks the first page in this order: a bundled asset page named by an intent extra, then
 * saved WebView state, then a configured start URL. PageClient checks each navigation by URI
 * scheme and keeps lastUrl so a later about:blank can be sent back to the earlier target.
 * ChromeClient answers geolocation prompts and keeps the WebView's callback in pendingGeoCallback
 * and pendingGeoOrigin until onRequestPermissionsResult supplies the user's answer. The loading
 * flag and refreshItem are shared between the page callbacks and the options menu, so the refresh
 * animation starts whichever of the two comes first.
 */
package com.mivorio.dev19570.app221280;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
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

public class Website270485 extends MivorioActivity {

    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both location permissions are always requested together under request code 1, and
     * onRequestPermissionsResult allows the origin only if every entry is granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    WebView webView;

    MenuItem refreshItem;

    /**
     * -1 means not yet set; onCreate fills it once from AppIdProvider.getActivityId.
     */
    int activityId = -1;

    private int requestState = -1;

    /**
     * When true, links that are not http go to a fallback URI opened outside the app, and sms
     * links skip their own branch in handleUrl.
     */
    private boolean externalHandling = false;

    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * inflated mid-load still starts the refresh animation.
     */
    private boolean loading = false;
    /**
     * Both flags are read in onCreate to configure the WebView; geolocationEnabled is also checked
     * on every location prompt.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = false;

    /**
     * Holds a prompt's callback while the permission request is open; a second prompt before the
     * answer replaces the first pair.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Answers page requests for location and for more database storage.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // When geolocation is turned off, the else branch denies the origin at once without
            // asking the user.
            if (geolocationEnabled) {
                final boolean fineLocationGranted = (ContextCompat.checkSelfPermission(
                        Website270485.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED);
                final boolean coarseLocationGranted = (ContextCompat.checkSelfPermission(
                        Website270485.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED);

                // Both permissions must be granted to allow at once; if only one is held, the code
                // goes on to request both.
                if (fineLocationGranted && coarseLocationGranted) {
                    // The last argument false tells WebView not to remember this decision, so the
                    // next prompt from the same origin goes through this check again.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored because the permission answer arrives later, through the activity's
                    // onRequestPermissionsResult rather than here.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // ActivityCompat reports true when the user has already refused a permission
                    // without choosing never to be asked again, so an explanation is shown first.
                    boolean showRationale =
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    Website270485.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    Website270485.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (!showRationale) {
                        // Request code 1 must match the check in onRequestPermissionsResult, or
                        // the stored callback is never invoked.
                        ActivityCompat.requestPermissions(
                                Website270485.this, locationPermissions, 1);
                    } else {
                        String message =
                                getString(R.string.location_permission_request);

                        // One listener serves both buttons: positive goes on to the system
                        // request, negative denies the stored origin.
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Website270485.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the explanation counts as a refusal, so the page still gets
                        // an answer.
                        DialogInterface.OnCancelListener cancelListener =
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                };

                        new AlertDialog.Builder(Website270485.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(final String url, String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the page's estimate; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, because onCreate looks up both by
        // id.
        setContentView(R.layout.webview_main);
    }

    /**
     * Returning true from the override methods stops the WebView from loading the URL; returning
     * false lets it load.
     */
    private final class PageClient extends WebViewClient {

        /**
         * Starts empty and is updated on nearly every navigation; the about:blank branch reloads
         * or re-dispatches it.
         */
        String lastUrl = "";

        /**
         * lastUrl is recorded before launching, so it holds the target even when no app accepts
         * it. Any exception becomes a toast, skipped when errorMessageId is 0. Callers ignore the
         * boolean result.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();

            boolean result = false;

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                result = true;

            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and recorded as lastUrl instead of being parsed.
            if ((url != null) && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Unlike launchIntent, the intent is built by IntentUtils from the URI and scheme, and
         * failures always show the generic no-app toast.
         */
        private boolean openIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks run in order and the first match wins, so custom schemes are tested before the
         * named schemes below.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Returns true even when openInternalLink fails, so the WebView never tries to load a
            // custom-scheme URL.
            if (UriUtils.isInternalLink(uri)) {
                if (!IntentUtils.openInternalLink(Website270485.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // When externalHandling is on, sms links skip this branch and reach the
            // external-handling branch.
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                // Handle map links
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if (externalHandling) {
                String targetUrl = null;
                Uri targetUri = null;
                try {

                    // URIs that isLoadableInWebView accepts stay inside the WebView; every other scheme is
                    // opened outside the app.
                    if (UriUtils.isLoadableInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    targetUri = IntentFactory.buildFallbackUri(uri);
                    targetUrl = targetUri.toString();

                    try {
                        // A missing handler only shows a toast; the method still reports the link
                        // as handled.
                        IntentUtils.openInBrowser(view.getContext(), targetUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Website270485.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = targetUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isLoadableInWebView(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (targetUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayString(targetUri)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = targetUrl;
                        return true;
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);

                boolean handled = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    handled = "mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }

                if (handled) {
                    // Open the last page in an external application
                    handleUrl(view, lastUri);
                    return true;
                } else {
                    // Ignore the attempt to navigate to the blank page
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Any other URL is recorded and loaded by the WebView itself.
                lastUrl = url;
                return false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            loading = true;
            // Does nothing until the options menu has set refreshItem.
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies to storage after each page; needs the instance created in onCreate.
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website270485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activityId == -1) {
            activityId = AppIdProvider.getActivityId(this);
        }

        setToolbarTitle(R.string.Website270485_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onResume or
        // onPause.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Both clients are set before any loadUrl below, so even the first page goes through
        // PageClient.
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go to the app's private databases folder, named by its package.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies only exist from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All zoom settings follow zoomEnabled; the on-screen zoom buttons stay hidden either way,
        // so zooming is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // Asks an app to view the file with its MIME type; when none can, the URL is
                // passed to IntentUtils.openInBrowser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Check for dynamic URL
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev19570.app221280.NAVIGATION_PAGE");
        }
        String navigationUrl = null;
        if ((navigationPage != null) && !navigationPage.equals("")) {
            navigationUrl = "file:///android_asset/Website270485" + navigationPage;
            webView.loadUrl(navigationUrl);
        } else if (savedInstanceState != null) {
            // Saved state is used only when no page was named, so an explicit page always wins
            // over a restore.
            webView.restoreState(savedInstanceState);
        } else {
            navigationUrl = getString(R.string.Website270485_webview_content);
            webView.loadUrl(navigationUrl);
        }

        // Load the advert
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this call into the same layout.
        AdLoader.loadAd(this, contentAdLayout, AdSettings.CONTENT, false);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history; only when that is empty does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Until this runs refreshItem is null, which is why every animation call checks it.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading fires onPageStarted, which starts the animation again.
                    webView.reload();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the advert
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdSettings.CONTENT, false);
    }

    /**
     * Finds a public method by name that takes no arguments and invokes it on the WebView;
     * missing, inaccessible or throwing methods are ignored. Nothing happens before onCreate has
     * set webView.
     */
    private void callWebViewMethod(String action) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(action);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // No such method
            } catch (IllegalAccessException e) {
                // Can't access method
            } catch (InvocationTargetException e) {
                // Method threw an exception
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // The WebView and cookie syncing are resumed after the activity; onPause stops both in the
        // same order.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The bundle filled here is read back by restoreState in onCreate when no page extra is
        // present.
        super.onSaveInstanceState(state);
        webView.saveState(state);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a stored callback is handled here; other results, or a result with no
        // prompt waiting, go to the superclass.
        if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
            boolean allow = false;
            // An empty result array, which can mean the request was interrupted, counts as denial.
            // With fine denied and coarse granted, allow ends false.
            if (grantResults.length > 0) {
                allow = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
            // Cleared after use so a later result with no waiting prompt goes to the superclass.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
