/*
 * Plain mutable holder pairing a public string key with its value.
 */
package com.facebook.ads;

public final class AdKeyValue {
    public String key;
    public String value;
}
