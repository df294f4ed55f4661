package com.mivorio.dev19570.app221280;

/**
 * The ad a screen shows in its contentAdLayout: the placement id of its banner.
 */
public enum AdSettings {
    CONTENT(R.string.ad_placement_content);

    final int placementIdResId;

    AdSettings(int placementIdResId) {
        this.placementIdResId = placementIdResId;
    }
}
