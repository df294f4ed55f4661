// Stands in for the ad SDK (no ad network here): what an ad fetches ahead of showing; the stand-in fetches nothing.
package com.facebook.ads;

public enum CacheFlag {
    NONE
}
