// Stands in for the ad SDK (no ad network here): the kinds of action an ad's click runs.
package com.facebook.ads.internal.actions.types;

public enum AdActionType {
    OPEN_LINK
}
