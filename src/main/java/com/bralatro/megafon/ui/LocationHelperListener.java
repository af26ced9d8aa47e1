/*
 * Callbacks LocationHelper makes once a location search accepts a fix or times out.
 */
package com.bralatro.megafon.ui;

import android.location.Location;

public interface LocationHelperListener {
    void locationSearchSuccessful(LocationHelper locationHelper, Location location);
    void locationSearchTimedOut(LocationHelper locationHelper);
}
