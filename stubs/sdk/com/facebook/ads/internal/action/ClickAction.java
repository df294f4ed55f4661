// Stands in for the ad SDK (no ad network here): marks an action that a click on the ad runs.
package com.facebook.ads.internal.action;

public interface ClickAction {
}
