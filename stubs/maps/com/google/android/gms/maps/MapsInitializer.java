// Stand-in for the called members of Google's maps API (com.google.android.gms.maps), written from the app's calls.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * The stand-in map needs no set-up, so initialising does nothing.
 */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
