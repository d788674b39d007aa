/*
 * Runs the app by hand under Robolectric against the real api_base_url. Device applies the wrfy.*
 * system properties to the shadowed phone before the app's own onCreate, and run then builds
 * MainActivity and replays a comma-separated list of actions. After the start and after each
 * action, show lets the app settle, answering its location dialogs and permission requests as the
 * properties say, and prints the title, the visible rows, any new toast, started activities and
 * whether the screen is finishing. A security manager turns System.exit into an exception, so an
 * exiting app ends the run with a message rather than killing the JVM.
 */
package com.zenvolor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import device.ShadowPlaceGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.OkHttpClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric against the API at api_base_url, playing the device and the
 * user as the -Dwrfy.* properties in the README say, and prints what the screen shows after the
 * start and after each action. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Launcher.Device.class)
public class Launcher {

    static String property(String name, String otherwise) {
        // Every property is read under the wrfy. prefix, for example -Dwrfy.gps=false.
        return System.getProperty("wrfy." + name, otherwise);
    }

    /** The phone as the properties describe it, set up before the app's own start. */
    public static class Device extends MyApplication {
        @Override
        public void onCreate() {
            // The defaults describe an online phone with GPS on, permission granted, no wifi
            // joined and no charger.
            if (!Boolean.parseBoolean(property("online", "true"))) {
                shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            }
            setGps(this, Boolean.parseBoolean(property("gps", "true")));
            // Only the exact value "granted" grants at start. settle denies only for "deny", so a
            // value such as "ask" makes the app ask, and the request is then granted.
            if (property("permission", "granted").equals("granted")) {
                shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            ShadowPlaceGeocoder.setPlace(property("district", null), property("street", null));
            // Without an ssid property, no connection is set and CheckWifiService sends nothing.
            if (property("ssid", null) != null) {
                WifiInfo connection = ShadowWifiInfo.newInstance();
                shadowOf(connection).setSSID(property("ssid", null));
                shadowOf(connection).setBSSID(property("bssid", "02:00:00:00:00:01"));
                shadowOf(connection).setLinkSpeed(Integer.parseInt(property("linkspeed", "72")));
                shadowOf(connection).setNetworkId(1);
                shadowOf(connection).setSupplicantState(SupplicantState.COMPLETED);
                shadowOf((WifiManager) getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);
            }
            boolean plugged = Boolean.parseBoolean(property("plugged", "false"));
            sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
            // Runs last, so the app starts against the device state set above.
            super.onCreate();
        }
    }

    static void setGps(Context context, boolean on) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Turning GPS off leaves any earlier last fix in place; turning it on stores a fix at the
        // lat and lon properties, 41.0,29.0 by default.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        if (on) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(property("lat", "41.0")));
            location.setLongitude(Double.parseDouble(property("lon", "29.0")));
            shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
    }

    MainActivity activity;
    int toastsSeen;
    /**
     * Seeded with null so that add(null) returns false; settle then treats "no request" and an
     * already answered request alike, and answers each dialog once.
     */
    Set<Object> answered = new HashSet<>(Collections.singleton(null));

    @Test
    public void run() throws Exception {
        // The app ends its process on some paths: the launcher reports that and stops there.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit");
            }
        });
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            show("start");
            // An empty or missing actions property yields only the start report.
            for (String action : property("actions", "").split(",")) {
                if (!action.trim().isEmpty()) {
                    act(action.trim());
                    show(action.trim());
                }
            }
        } catch (SecurityException e) {
            System.out.println("  the app ended its process (System.exit)");
        } finally {
            System.setSecurityManager(null);
        }
    }

    void act(String action) {
        RecyclerView list = activity.findViewById(R.id.wifiRecyclerView);
        if (action.equals("scroll")) {
            // The last adapter position is the extra item after the spots, which is what makes the
            // app fetch the next page.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        } else if (action.equals("refresh")) {
            SwipeRefreshLayout swipe = activity.findViewById(R.id.mainSwipeRefresh);
            // setRefreshing shows the spinner but does not notify the listener, so the listener is
            // called directly, as a user's swipe would call it.
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        } else if (action.equals("title")) {
            activity.getSupportActionBar().getCustomView().performClick();
        } else if (action.startsWith("tap:")) {
            // Taps are counted from 1 as printed, so tap:2 clicks adapter position 1 after
            // scrolling there and settling so its view holder exists.
            int position = Integer.parseInt(action.substring(4)) - 1;
            list.scrollToPosition(position);
            settle();
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        } else {
            throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** Lets the app's posted work, its HTTP calls and the user's answers to its dialogs run out. */
    void settle() {
        // RetrofitInstance sets no call factory, so Retrofit's is an OkHttpClient, whose
        // dispatcher shows calls still in flight.
        OkHttpClient http = (OkHttpClient) RetrofitInstance.getRetrofitInstance().callFactory();
        // Settling ends only after three rounds in a row that handle nothing and find no running
        // HTTP call; each round advances one second of looper time.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ShadowActivity screen = shadowOf(activity);
            Object dialog = screen.getLastIntentSenderRequest();
            ShadowActivity.PermissionsRequest ask = screen.getLastRequestedPermission();
            dialog = answered.add(dialog) ? dialog : null;
            ask = answered.add(ask) ? ask : null;
            if (dialog != null) {
                boolean ok = property("settings", "ok").equals("ok");
                System.out.println("  location settings dialog: " + (ok ? "OK" : "leave"));
                if (ok) {
                    setGps(activity, true);
                }
                // Code 100 is the request code the app uses for its location-settings request.
                activity.onActivityResult(100, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            } else if (ask != null) {
                boolean grant = !property("permission", "granted").equals("deny");
                System.out.println("  location permission: " + (grant ? "grant" : "deny"));
                if (grant) {
                    shadowOf(activity.getApplication()).grantPermissions(ask.requestedPermissions);
                }
                activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            }
            Intent service = shadowOf(activity.getApplication()).getNextStartedService();
            if (service != null) {
                System.out.println("  service started: " + service.getComponent().getShortClassName());
                // A service the app asked to start is created and started here, because
                // Robolectric does not run it on its own.
                Robolectric.buildService(CheckWifiService.class, service).create().startCommand(0, 1);
            }
            boolean busy = http.dispatcher().runningCallsCount() > 0 || dialog != null || ask != null || service != null;
            quiet = busy ? 0 : quiet + 1;
            try {
                // A busy round sleeps 20 ms of real time so OkHttp's thread can finish before the
                // looper is pumped again.
                Thread.sleep(busy ? 20 : 0);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void show(String step) {
        System.out.println("== after " + step);
        try {
            // Printing sits in finally, so the screen is still reported when settling ends in the
            // app's System.exit; the exception then reaches run.
            settle();
        } finally {
            View title = activity.getSupportActionBar().getCustomView();
            System.out.println("  title: " + ((TextView) title).getText());
            RecyclerView list = activity.findViewById(R.id.wifiRecyclerView);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // A row without a spot name is the footer; its loading view shows whether a next
                // page is being fetched.
                if (row.findViewById(R.id.spotnameTextView) == null) {
                    boolean spinning = row.findViewById(R.id.loading).getVisibility() == View.VISIBLE;
                    System.out.println("  [footer" + (spinning ? ": loading" : "") + "]");
                    continue;
                }
                // Row numbers are adapter positions plus 1, the same numbering tap: takes.
                System.out.println("  row " + (list.getChildAdapterPosition(row) + 1) + ": "
                        + text(row, R.id.spotnameTextView) + " | " + text(row, R.id.districtTextView) + " | "
                        + text(row, R.id.distanceTextView) + " | " + text(row, R.id.speednumberTextView) + " "
                        + text(row, R.id.speedlabelTextView)
                        + (row.findViewById(R.id.powerImageView).getVisibility() == View.VISIBLE ? " | plug" : ""));
            }
            // Only a toast shown since the last report is printed, tracked by count.
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Drains every activity start queued since the last report.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started: " + started.getAction() + " " + started.getData());
            }
            System.out.println("  finished: " + activity.isFinishing());
        }
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
