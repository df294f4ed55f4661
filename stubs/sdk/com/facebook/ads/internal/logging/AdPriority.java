// Stands in for the ad SDK (no ad network here): how soon a logged beacon is sent.
package com.facebook.ads.internal.logging;

public enum AdPriority {
    IMMEDIATE, DEFERRED
}
