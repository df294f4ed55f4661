// Stands in for the ad SDK (no ad network here): how an ad's video started.
package com.facebook.ads.internal.view.video.state;

public enum VideoStartState {
    NOT_STARTED, USER_STARTED, AUTO_STARTED
}
