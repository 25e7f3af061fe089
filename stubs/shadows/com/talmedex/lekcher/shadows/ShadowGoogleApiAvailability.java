/*
 * Stand-in for the device's Google Play services app under Robolectric (the host has none): the
 * availability check answers that it is installed. Registered in robolectric.properties.
 */
package com.talmedex.lekcher.shadows;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, where the real check reports the device's own status.
        return ConnectionResult.SUCCESS;
    }
}
