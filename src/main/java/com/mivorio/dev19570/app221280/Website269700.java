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

public class Website269700 extends MivorioActivity  {
	WebView webView;
	MenuItem refreshItem;
	int activityId = -1;

	private int lastState = -1;

	/**
	 * Whether or not we should allow the webview to navigate to other links externally
	 * and disallow interception of other link types
	 */
	private boolean externalLinks = false;

    /**
     * whether this page is loading
     */
    private boolean loading = false;

	/**
	 * Whether or not to allow geolocation on this page
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Whether or not to allow Zoom
	 */
	private boolean zoomEnabled = true;

	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION};

	private GeolocationPermissions.Callback locationCallback = null;

	private String locationOrigin = null;

	/**
	 * Checks whether the parent activity is reachable
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	private final class ChromeWebClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
							  long currentQuota, long estimatedSize,
							  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded it is raised to twice the estimated size, e.g. an
			// estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(
				final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website269700.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website269700.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					// Both fine and coarse location must already be granted; the final false means
					// the answer is not retained by the webview.
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are kept until onRequestPermissionsResult or the
					// rationale dialog answers. A second prompt before that replaces them, so only
					// the latest origin gets an answer.
					locationCallback = callback;
					locationOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Website269700.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website269700.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission
										ActivityCompat.requestPermissions(Website269700.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// No button clicked. Fall back on non-dangerous.
										locationCallback.invoke(locationOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// No button clicked. Fall back on non-dangerous.
								locationCallback.invoke(locationOrigin, false, false);
							}
						};

						// Display a dialog explaining why we need location data.
						new AlertDialog.Builder(Website269700.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, buttonListener)
								.setNegativeButton(android.R.string.cancel, buttonListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Website269700.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation disabled every origin is refused at once, without asking for
				// the runtime permission.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * this actually does some reflection on the webview in order to call specific methods if
	 * they exist
	 * @param methodName name of the no-argument WebView method to call
	 */
	private void invokeWebViewMethod(String methodName) {
		// Notify the webview
		if(webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Do nothing, method is not supported
			} catch (IllegalAccessException e) {
				// Do nothing, method is not supported
			} catch (InvocationTargetException e) {
				// Do nothing, method is not supported
			}
		}
	}

    private final class LinkWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Returns false and shows a toast when no activity can take the intent; lastUrl is
         * recorded either way.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
				Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

		/**
		 * An errorMessageId of 0 suppresses the toast on failure.
		 */
		private boolean startIntentAction(String intentAction, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Tries to start the intent specified by the given URI. If the start fails, an error message is
		 * displayed.
		 * @param webView The webView that the URI is handled in
		 * @param uri The URI for the intent to handle
		 * @return true if the URI was handled here and the webview should not load it
		 */
		private boolean handleUrlOverride(WebView webView, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Check if this URL is an app URL
			if (UriUtils.isInternalLink(uri)) {
				if (!IntentUtils.openInternalLink(Website269700.this, uri)) {
					String message = getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri));
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true; // Let the webview know we don't want to handle this URL
			} else if ("tel".equals(scheme)) {
				startIntentAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinks) {
				// Open in browser
				Uri fallbackUrl = null;
				String fallback = null;
				try {
					if (UriUtils.isLoadableInWebView(uri)) {
						// Let the embedded web view load it
						lastUrl = url;
						return false;
					}
					fallbackUrl = IntentFactory.buildFallbackUri(uri);
					fallback = fallbackUrl.toString();
					try {
						IntentUtils.openInBrowser(webView.getContext(), fallback);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallback;
					return true;
				} catch (Exception e) {
					// Do nothing. We'll handle it below
				}
				String message;
				if (UriUtils.isLoadableInWebView(uri)) {
					message = getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayString(uri)));
				} else if(fallbackUrl != null) {
					message = getString(R.string.failed_to_open_url, UriUtils.getDisplayString(fallbackUrl));
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					lastUrl = fallback;
					return true;
				} else {
					message = getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri));
				}
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				lastUrl = url;
				return true; // Let android know we dealt with this
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// This URL is trying to load the webkit base url. We don't need this
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// about:blank re-handles lastUrl, so every branch that consumes a link records it
				// first; without that, a blank navigation after an intercepted link would lose its
				// target.
				uri = Uri.parse(lastUrl);
				// Re-handle the previous link if it used one of the intercepted schemes
				String lastScheme = (uri != null) ? uri.getScheme() : null;
				// For a scheme that was intercepted last time, the intent is launched again
				// instead of loading it, so the webview never tries to render tel:, mailto: and
				// similar links.
				boolean lastWasUri = (uri != null) && ("mivorio".equals(lastScheme) || "tel".equals(lastScheme)
						|| "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme)
						|| "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
				if (lastWasUri) {
					handleUrlOverride(webView, uri);
					return true;
				} else {
					// Any other last URL is reloaded directly; after an empty-URL navigation
					// lastUrl may be null or empty here.
					webView.loadUrl(lastUrl);
					return true;
				}
			} else {
				// This isn't a supported scheme. Let the embedded web view handle it.
				lastUrl = url;
				return false;
			}
		}

		/**
         * Marks the page as loading and starts the refresh animation
         */
        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            startRefreshAnimation();
        }

        /**
         * Marks the page as loaded, stops the refresh animation and syncs cookies
         */
        @Override public void onPageFinished(WebView view, String url) {
            // The refresh animation is stopped and cookies are flushed to storage once the page
            // has finished.
            loading = false;
            if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override public void onLoadResource(WebView view, String url) {
        }

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			return handleUrlOverride(webView, request.getUrl());
		}

		/**
		 * Decides whether navigation to the new URL is handled here instead of in the webView.
		 *
		 * @param webView The webView that the link is contained within
		 * @param url The URL of the link that is navigating
		 * @return True if the navigation was handled here, False if the webView should load it
		 */
		@Override public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Empty or null URLs are swallowed so the webview does not navigate, and they are
			// stored as the last URL.
			if(url == null || url.equals("")) {
				// ignore empty URLs
				lastUrl = url;
				return true;
			} else {
				Uri uri = Uri.parse(url);
				return handleUrlOverride(webView, uri);
			}
		}

        @Override public void onReceivedError(WebView view, int errorCode,
                                              String description, String failingUrl) {
        }

	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		    return super.shouldInterceptRequest(view, url);
	    }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass is not called, so only the webview state is put in the bundle.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the webview history; the activity only handles back once the history is
        // empty.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The webview is paused and resumed through reflection; if the method is missing or
        // throws, the call is silently skipped.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// activityId only takes the id when no value has been set yet.
		if(activityId == -1) {
			activityId = AppIdProvider.getActivityId(this);
		}
		setToolbarTitle(R.string.Website269700_activity_title);
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage is placed under the app's private databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// The plugin state is only set after ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// adds flash support
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in zoom stays usable with pinch gestures while the on-screen buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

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

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev19570.app221280.NAVIGATION_PAGE");
        }
        // A navigation page extra wins over saved state; it is appended to the asset path, so it
        // is expected to start with a separator.
        if (navigationPage != null && !navigationPage.equals("")) {
            String assetUrl = "file:///android_asset/Website269700" + navigationPage;
            webView.loadUrl(assetUrl);
        } else if (savedInstanceState != null) {
            // Restore the state
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website269700_webview_content));
        }

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.CONTENT, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.CONTENT, false);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after loading has already started, so the animation is started
        // here too.
        if(loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if(webView != null) {
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Does nothing until the options menu has supplied the refresh item.
     */
    protected final void startRefreshAnimation() {
        if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
        }
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				// The stored callback is cleared after it is invoked so a later result with code 1
				// cannot answer the same prompt twice. An empty grantResults, as with an
				// interrupted request, counts as denied.
				if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
					boolean allow = true;
					if (grantResults.length > 0) {
						// One denied permission among fine and coarse is enough to refuse the
						// origin.
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allow = false;
							}
						}
					} else {
						allow = false;
					}
					// The final false means the decision is not retained, so the page prompts
					// again next time.
					locationCallback.invoke(locationOrigin, allow, false);
					locationCallback = null;
					locationOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website269700_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}
}
