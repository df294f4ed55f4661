package com.mivorio.dev19570.app221280;

import android.net.Uri;

public final class UriUtils {

    /**
     * Display texts longer than this are cut by shortenForDisplay.
     */
    private static final int MAX_DISPLAY_LENGTH = 40;

    /**
     * Links with the app's own scheme, mivorio://Screen/path, open one of the app's screens.
     */
    public static boolean isInternalLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * The link as shown to the user: without its "scheme://" prefix where it has one.
     */
    public static String getDisplayString(Uri uri) {
        String text = uri.toString();
        int start = text.indexOf("://");
        return start < 0 ? text : text.substring(start + 3);
    }

    /**
     * Cuts a long display text to MAX_DISPLAY_LENGTH characters, ending it with an ellipsis.
     */
    public static String shortenForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * The tel: Uri to dial for a tel: link, also for the tel://number form.
     */
    public static Uri normalizeTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /**
     * Whether the WebView loads the link itself: http and https links stay in the WebView.
     */
    public static boolean isLoadableInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }
}
