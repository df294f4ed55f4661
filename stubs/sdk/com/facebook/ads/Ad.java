// Stands in for the ad SDK (no ad network here): an ad of any format.
package com.facebook.ads;

public interface Ad {
}
