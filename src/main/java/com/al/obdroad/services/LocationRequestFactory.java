/*
 * Builds a new high-accuracy location request on each call, asking for updates every 10 seconds
 * and accepting them as often as every 5 seconds.
 */
package com.al.obdroad.services;

import com.google.android.gms.location.LocationRequest;

public class LocationRequestFactory {

    public static LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10 * 1000); // Update location every 10 seconds
        mLocationRequest.setFastestInterval(5 * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

}
