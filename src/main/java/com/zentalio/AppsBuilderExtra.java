package com.zentalio;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Starts the location client that AppsBuilderApplication keeps in mLocationClient.
 */
public class AppsBuilderExtra {

    /**
     * The location is retrieved only when GPS is on for the app.
     */
    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
        if (app.getGpsEnabled()) {
            setUserLocationRetrieve(activity);
        }
    }

    public void setUserLocationRetrieve(Context context) {
        AppsBuilderApplication.mLocationClient = new LocationClient(context);
        AppsBuilderApplication.mLocationClient.connect();
    }
}
