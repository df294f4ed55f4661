package com.mivorio.dev19570.app221280;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public final class IntentFactory {

    /**
     * The Uri that the intent for a link opens: the link itself, an empty fragment ("#") kept.
     * The number that callers pass does not change the Uri.
     */
    public static Uri buildUri(Uri uri, int code) {
        return Uri.parse(UriBuilder.of(uri).toString());
    }

    /**
     * The Uri to open outside the app. An intent: link gives its browser_fallback_url, else the
     * market page of its package, else its data; any other link is opened as it is.
     *
     * @throws URISyntaxException for an intent: link that cannot be parsed
     */
    public static Uri buildFallbackUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback != null) {
            return Uri.parse(fallback);
        }
        if (intent.getPackage() != null) {
            return Uri.parse("market://details?id=" + intent.getPackage());
        }
        return intent.getData();
    }
}
