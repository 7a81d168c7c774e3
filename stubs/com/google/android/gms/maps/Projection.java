// Stand-in for Google Maps Android API v2's Projection: the callers only keep it, so it has no
// members.
package com.google.android.gms.maps;

public final class Projection {
    Projection() {
    }
}
