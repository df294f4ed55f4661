/*
 * Shows a web page in a WebView screen: onCreate configures the view and picks the start page from
 * an intent extra, saved state or a string resource. UrlLoadingClient decides for each link
 * whether the WebView loads it or an Intent to another app handles it. ChromeClient answers
 * database quota and geolocation prompts. A geolocation prompt that needs runtime permission waits
 * in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult or the rationale
 * dialog answers it. Page start and finish toggle pageLoading and expand or collapse the refresh
 * item, while pause and resume stop and start cookie syncing.
 */
package com.mivorio.dev19570.app221280;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Website619842 extends MivorioActivity
{
	/**
	 * Found in onCreate from webView1 and shared by the inner clients, the download listener and
	 * the lifecycle hooks.
	 */
	WebView webView;
	/**
	 * Kept from onCreateOptionsMenu so page callbacks can expand or collapse its action view; it
	 * stays null until the menu is built, which updateRefreshIcon and onPageFinished check for.
	 */
	MenuItem refreshItem;
	/**
	 * -1 means the id has not been looked up yet for this instance.
	 */
	int activityId = -1;
	private int unusedCounter = -1;
	/**
	 * While false, sms and smsto links go to launchIntent and other unmatched links fall through
	 * to the about:blank and default handling; while true, those links reach the externalLinks
	 * branch instead.
	 */
	private boolean externalLinks = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the refresh action expanded.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting and the prompt handling in ChromeClient; while
	 * false every prompt is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches on.
	 */
	private static String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Holds the page's prompt while a permission request or rationale dialog is open, so the
	 * answer can be delivered later; onRequestPermissionsResult clears it together with
	 * pendingGeoOrigin.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// activityId is looked up only once for each activity instance.
		if (activityId == -1)
			activityId = AppIdProvider.getActivityId(this);

		setToolbarTitle(R.string.Website619842_activity_title);
		// CookieSyncManager.getInstance in onResume, onPause and onPageFinished needs this
		// instance to exist first.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlLoadingClient());

		// JavaScript, DOM storage and the database API are enabled; the database path is built
		// from the package name so it points into this app's own data folder.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Enable mixed content (to load http:// content on 'https' pages).
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// setPluginState is only available from API 8, the first level above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// zoomEnabled drives pinch zoom and the overview and wide viewport modes together, while
		// the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {

			// Downloads are handed to an external app by MIME type; if none accepts it, the url is
			// opened with IntentUtils.openInBrowser instead.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Setting the MIME type lets apps that register for that content type receive the
				// download url.
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (android.content.ActivityNotFoundException anfe)
				{
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});
		// Start page precedence is the navigation extra, then saved state, then the default
		// resource; getStringExtra gives null when the extra is absent, hence the null check.
		String pageUrl = "";
		Intent intent = getIntent();
		if (intent != null)
			pageUrl = intent.getStringExtra("com.mivorio.dev19570.app221280.NAVIGATION_PAGE");

		if (pageUrl != null && !pageUrl.equals(""))
		{
			pageUrl = "file:///android_asset/Website619842" + pageUrl;
			webView.loadUrl(pageUrl);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Website619842_webview_content));
		}

		// onDelayedAdLoad repeats this same call into contentAdLayout.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdSettings.CONTENT, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If a page started before the menu existed, onPageStarted found refreshItem null, so the
		// expanded state is applied here.
		if (pageLoading)
			updateRefreshIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Refresh reloads the current page and consumes the event; other items go to the
		// superclass.
		if (itemId == R.id.refresh)
		{
			if (webView != null)
				webView.reload();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdSettings.CONTENT, false);
	}

	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the page's estimate: an estimated 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// The third argument false means the decision is not retained, so the WebView prompts
			// again next time.
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}
			// Check to see if we've been given permission to use the location API.
			if (ContextCompat.checkSelfPermission(Website619842.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website619842.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				// Both permissions are already granted, so the origin is allowed without asking
				// the user.
				callback.invoke(origin, true, false);
				return;
			}
			// Since we were not given ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION, then we need to start asking for permission
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			// When neither permission calls for a rationale, such as on a first request, the
			// system dialog is requested directly; otherwise the explanation dialog below comes
			// first.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Website619842.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(Website619842.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				ActivityCompat.requestPermissions(Website619842.this, permissions, 1);
				return;
			}
			// Explain why the permission is needed before asking again.
			String message = getString(R.string.location_permission_request);

			// One listener serves both buttons and tells them apart by the which argument.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// OK makes the same request as the direct path, so its result also
							// arrives in onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Website619842.this, permissions, 1);
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
						{
							// Cancel denies the parked prompt so the page gets an answer.
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
						break;
					}
				}
			};

			// Dismissing the dialog by back or outside touch also denies, so the page is not left
			// waiting.
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(Website619842.this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first; only with no history left does the activity handle
		// the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; reflection failures
	 * are ignored, so the call does nothing where the method is absent.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException e){}
			catch (IllegalAccessException e){}
			catch (InvocationTargetException e){}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume reverses both steps.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean allowPermission = true;
		// Results for another request code, or with no parked prompt, go to the superclass
		// unchanged.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Any denial denies the prompt: results {GRANTED, DENIED} give false.
		if (grantResults.length > 0)
		{
			// Every requested permission must have been granted
			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					allowPermission = false;
					break;
				}
			}
		}
		else
		{
			// No results counts as denied
			allowPermission = false;
		}
		// The prompt is answered once and then cleared, so a later result cannot reach it again.
		pendingGeoCallback.invoke(pendingGeoOrigin, allowPermission, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The WebView state is stored beside the activity's, and onCreate reads it back when no
		// navigation extra is given.
		super.onSaveInstanceState(outState);
		// Saving after super keeps the WebView history in the same bundle onCreate restores from.
		webView.saveState(outState);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website619842_activity_title);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Expanding the action view marks a load in progress; onPageFinished collapses it.
	 */
	protected final void updateRefreshIcon()
	{
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	private final class UrlLoadingClient extends WebViewClient
	{
		/**
		 * The last url handled or loaded; handleUrl reads it back when about:blank comes through.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		/**
		 * Used from API 24; older versions call the String variant below, which ends in the same
		 * handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString)
		{
			// A null or empty url is consumed so nothing loads, and lastUrl takes that value.
			if (urlString == null || urlString.equals(""))
			{
				lastUrl = urlString;
				return true;
			}
			else
			{
				Uri uri = Uri.parse(urlString);
				return handleUrl(view, uri);
			}
		}
		/**
		 * Returns true when the url was handled here, so the WebView must not load it, and false
		 * to let the WebView load it. The special schemes are tested before the externalLinks
		 * branch, so a tel: link goes to the dialer whatever externalLinks is.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			// lastUrl is updated even when opening the internal link failed.
			if (UriUtils.isInternalLink(uri))
			{
				if (!IntentUtils.openInternalLink(Website619842.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,  UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// The tel uri is normalised before being wrapped for the dialer.
				launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalLinks)
			{
				Uri fallbackUri = null;
				String fallbackUrl = null;
				try
				{
					// Urls the WebView can load stay in the view; others are turned into a
					// fallback uri and opened in a browser.
					if (UriUtils.isLoadableInWebView(uri))
					{
						lastUrl = urlString;
						// Let the webview load the URL
						return false;
					}
					fallbackUri = IntentFactory.buildFallbackUri(uri);
					fallbackUrl = fallbackUri.toString();
					try
					{
						IntentUtils.openInBrowser(view.getContext(), fallbackUrl);
					}
					catch (android.content.ActivityNotFoundException anfe)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrl;
					return true;
				}
				catch (Exception e)
				{
					// The toast names whichever uri was being opened when the failure happened.
					if (UriUtils.isLoadableInWebView(uri))
					{
						String displayUrl = UriUtils.shortenForDisplay(UriUtils.getDisplayString(uri));
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,  displayUrl), Toast.LENGTH_SHORT).show();
					}
					else if (fallbackUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,  UriUtils.getDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
						// No need to let the webview try to load the content again.
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,  UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlString;
					return true;
				}
			}

			// An about:blank load is replaced by the last url; if that used one of the
			// special schemes (mivorio://, tel:, sms: etc.) it is handled again here.
			if ("file:///android_asset/webkit/".equals(urlString))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString))
			{
				// After a tel: link lastUrl holds the tel uri, so a following about:blank hands it
				// back to handleUrl and dials again; with an http lastUrl the view loads that url
				// instead.
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();

					boolean specialHandling = "mivorio".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme);

					if (specialHandling)
					{
						handleUrl(view, lastUri);
						return true;
					}
				}
				view.loadUrl(lastUrl);
				return true;
			}
			else
			{
				// Any other url is recorded and left for the WebView to load.
				lastUrl = urlString;
				return false;
			}
		}

		private boolean launchIntent(Uri uri, String scheme)
		{
			// lastUrl is set before the attempt, so a following about:blank can repeat it.
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentUtils.createSmsIntent(uri, scheme);
				startActivity(intent);
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * An errorMessage of 0 suppresses the toast when no app can take the intent.
		 */
		private boolean launchAction(String action, Uri uri, int errorMessage)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorMessage != 0)
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Marks loading and expands the refresh item if the menu already exists.
			pageLoading = true;
			updateRefreshIcon();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			// Flushes cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String urlString)
		{
			// Leaves every request to the default WebViewClient handling.
			return super.shouldInterceptRequest(view, urlString);
		}

	}
}
