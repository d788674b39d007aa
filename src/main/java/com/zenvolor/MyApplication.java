/*
 * Application singleton: onCreate stores the instance that getInstance returns, reads one GPS fix
 * into lat and lon, and creates the Firebase Analytics object that MainActivity logs through.
 */
package com.zenvolor;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyApplication extends Application {
    private static MyApplication mInstance;
    public FirebaseAnalytics firebaseAnalytics;

    public double lat, lon;
    public boolean locationEnabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        initCheckLocation();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    /**
     * Runs once at start; locationEnabled records whether GPSTracker could give a fix, and lat and
     * lon stay at zero when it could not.
     */
    public void initCheckLocation() {
        GPSTracker gpsTracker = new GPSTracker(MyApplication.this);

        if (gpsTracker.canGetLocation()) {
            lat = gpsTracker.getLatitude();
            lon = gpsTracker.getLongitude();

            locationEnabled = true;
        } else {
            locationEnabled = false;
        }
    }
}
