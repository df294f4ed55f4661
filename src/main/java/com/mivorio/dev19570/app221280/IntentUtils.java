package com.mivorio.dev19570.app221280;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtils {

    /**
     * The extra that tells a screen which page of its asset folder to show, e.g. "/contact.html".
     */
    public static final String NAVIGATION_PAGE = "com.mivorio.dev19570.app221280.NAVIGATION_PAGE";

    /**
     * Views the url in whatever app takes it, usually the browser. An ActivityNotFoundException
     * reaches the caller.
     */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens mivorio://Screen/path as the app's Screen activity showing /path. Returns false when
     * the app has no such screen.
     */
    public static boolean openInternalLink(Context context, Uri uri) {
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
        if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null) {
            return false;
        }
        intent.putExtra(NAVIGATION_PAGE, uri.getPath());
        context.startActivity(intent);
        return true;
    }

    /**
     * Composes a message to the number of an sms: or smsto: link; a body parameter
     * (sms:123?body=Hi) becomes the message text.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(parts[0]), null));
        if (parts.length > 1) {
            for (String param : parts[1].split("&")) {
                if (param.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(param.substring(5)));
                }
            }
        }
        return intent;
    }
}
