package com.mivorio.dev19570.app221280;

/**
 * The ad networks an interstitial comes from.
 */
public final class PoolType {
    public static final int FACEBOOK = 1;
}
