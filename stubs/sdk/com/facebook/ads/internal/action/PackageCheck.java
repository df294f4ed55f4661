// Stands in for the ad SDK (no ad network here): which install state of an action's apps lets the action be handled.
package com.facebook.ads.internal.action;

public enum PackageCheck {
    NONE, INSTALLED, NOT_INSTALLED
}
