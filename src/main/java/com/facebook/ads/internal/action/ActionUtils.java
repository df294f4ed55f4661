/*
 * Helpers that decide whether an action is already handled by checking which of its listed
 * packages are installed. tryHandleAction reads the check kind, package names and postback URL
 * from an ActionSpec, probes the packages through isPackageInstalled, and logs the postback when
 * the result matches the check.
 */
package com.facebook.ads.internal.action;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

import com.facebook.ads.internal.logging.AdLogger;

public final class ActionUtils {

    public interface ActionSpec {
        Collection<String> getPackageNames();

        PackageCheck getPackageCheck();

        String getPostbackUrl();
    }

    public static Collection<String> parsePackageNames(JSONArray jSONArray) {
        // Returns null, not an empty collection, for a missing or empty array; the set collapses
        // duplicate names.
        if (jSONArray == null || jSONArray.length() == 0) {
            return null;
        }
        Set<String> hashSet = new HashSet<>();
        for (int i = 0; i < jSONArray.length(); i++) {
            hashSet.add(jSONArray.optString(i));
        }
        return hashSet;
    }

    public static boolean tryHandleAction(Context context, ActionSpec actionSpec, AdLogger adLogger) {
        PackageCheck packageCheck = actionSpec.getPackageCheck();
        if (packageCheck == null || packageCheck == PackageCheck.NONE) {
            return false;
        }
        Collection<String> packageNames = actionSpec.getPackageNames();
        if (packageNames == null || packageNames.isEmpty()) {
            return false;
        }
        // Scanning stops at the first installed package. Example: with check INSTALLED and
        // packages a and b where only b is installed, the comparison holds and the call returns
        // true; with any other check the same packages return false.
        boolean anyInstalled = false;
        Iterator<String> it = packageNames.iterator();
        while (it.hasNext()) {
            if (isPackageInstalled(context, it.next())) {
                anyInstalled = true;
                break;
            }
        }
        // Handled when the install state of the listed packages matches the requested check.
        if (anyInstalled == (packageCheck == PackageCheck.INSTALLED)) {
            String postbackUrl = actionSpec.getPostbackUrl();
            if (!TextUtils.isEmpty(postbackUrl)) {
                adLogger.logPostback(postbackUrl);
            }
            // Returns true even when there is no postback URL to log.
            return true;
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException unused) {
            return false;
        }
    }
}
