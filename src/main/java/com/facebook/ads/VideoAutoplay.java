/*
 * Public autoplay states, each wrapping the internal video start state of the same name.
 */
package com.facebook.ads;

import com.facebook.ads.internal.view.video.state.VideoStartState;

public enum VideoAutoplay {
    NOT_STARTED(VideoStartState.NOT_STARTED),
    USER_STARTED(VideoStartState.USER_STARTED),
    AUTO_STARTED(VideoStartState.AUTO_STARTED);
    
    public final VideoStartState internalState;

    VideoAutoplay(VideoStartState internalState) {
        this.internalState = internalState;
    }
}
