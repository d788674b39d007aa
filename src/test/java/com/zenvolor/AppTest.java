/*
 * Drives MainActivity and CheckWifiService end to end under Robolectric, with a MockWebServer
 * standing in for the API at the host and port of api_base_url. Each test queues the server's
 * answers, starts the screen, and checks the request path and then the rows, toasts or started
 * intents. Because responses arrive on OkHttp's thread and reach the screen through the main
 * looper, helpers such as answers and idleUntil pump the looper until the expected state appears.
 * setUp fixes the device state: location permission granted, a GPS fix at 41.0,29.0 and a geocoder
 * place of Old Town on Mill Street.
 */
package com.zenvolor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import device.ShadowPlaceGeocoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs as Android joins them, against a local server on the api_base_url port.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The first spot keeps Android-style quotes around its ssid and an upper-case speed label,
     * while the second has neither. listsNearbySpots expects both to show as plain names with
     * "Mbps", and the plug icon to follow is_plug_available.
     */
    static final String TWO_SPOTS = "{\"data\":["
            + "{\"ssid\":\"\\\"Mill Cafe\\\"\",\"macaddress\":\"aa:bb:cc:00:00:01\",\"speed_number\":\"54\","
            + "\"speed_label\":\"MBPS\",\"latitude\":41.01,\"longitude\":29.02,\"status\":\"COMPLETED\","
            + "\"distance\":\"0.2 km\",\"is_plug_available\":true},"
            + "{\"ssid\":\"Library\",\"macaddress\":\"aa:bb:cc:00:00:02\",\"speed_number\":\"72\","
            + "\"speed_label\":\"mbps\",\"latitude\":41.03,\"longitude\":29.04,\"status\":\"COMPLETED\","
            + "\"distance\":\"1.5 km\",\"is_plug_available\":false}]}";

    /**
     * JUnit makes a new instance per test, so each test gets its own server; tearDown shuts it so
     * the next test can bind the same fixed port.
     */
    MockWebServer server = new MockWebServer();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Uri api = Uri.parse(app.getString(R.string.api_base_url));
        // Binding to the host and port parsed from the app's own base URL lets RetrofitInstance
        // reach this server unchanged.
        server.start(InetAddress.getByName(api.getHost()), api.getPort());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setGps(true);
        ShadowPlaceGeocoder.setPlace("Old Town", "Mill Street");
        // Called only after the permission, GPS fix and geocoder place are set, so it starts
        // against that device state.
        MyApplication.getInstance().initCheckLocation();
    }

    /**
     * Unlike the Launcher's version, this always stores the 41.0,29.0 fix, even with the provider
     * off; that fix is why every expected list request carries latitude=41.0&longitude=29.0.
     */
    void setGps(boolean on) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.0);
        location.setLongitude(29.0);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    MainActivity start() {
        // setup() takes the activity through create, start and resume; the idle then runs whatever
        // that work posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A page of count spots named Spot{from} on, each 0.01 degrees further north. */
    static MockResponse page(int from, int count) {
        // For example, page(6, 3) gives Spot6, Spot7 and Spot8 at latitudes 41+6/100 to 41+8/100,
        // longitude 29.0 and label Mbps. No other fields are set, and no comma is added before the
        // first item.
        StringBuilder data = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            data.append(data.length() == 0 ? "" : ",").append("{\"ssid\":\"Spot").append(i)
                    .append("\",\"latitude\":").append(41 + i / 100.0).append(",\"longitude\":29.0,\"speed_label\":\"Mbps\"}");
        }
        return new MockResponse().setBody("{\"data\":[" + data + "]}");
    }

    /** Takes the request for the page and runs the app until the list shows the spot ssid. */
    void answers(MainActivity activity, int page, String ssid) throws Exception {
        // takeRequest waits up to five seconds and gives null if nothing came, which makes the
        // test fail here; the path pins both the fix used and the page number.
        assertEquals("/getwifi?latitude=41.0&longitude=29.0&page=" + page,
                server.takeRequest(5, TimeUnit.SECONDS).getPath());
        final WifiInfoAdapter adapter = adapter(activity);
        idleUntil(() -> {
            // The search stops one short of the item count, so the last adapter position, the
            // extra item after the spots, is never compared.
            for (int i = 0; i < adapter.getItemCount() - 1; i++) {
                if (ssid.equals(adapter.getItem(i).ssid)) {
                    return true;
                }
            }
            return false;
        });
    }

    static WifiInfoAdapter adapter(MainActivity activity) {
        return (WifiInfoAdapter) ((RecyclerView) activity.findViewById(R.id.wifiRecyclerView)).getAdapter();
    }

    /** Scrolls as the user does and lets the app's delayed work and the layout run. */
    static void scrollTo(RecyclerView list, int position) {
        // Advancing the clock a second lets the app's delayed posts and the RecyclerView layout
        // run, so view holders exist for the new position.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper until the condition holds, as the answers come from OkHttp's thread. */
    static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The five-second limit is wall-clock time, and the 10 ms sleeps give OkHttp's thread time
        // to deliver between looper passes.
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNearbySpots() throws Exception {
        server.enqueue(new MockResponse().setBody(TWO_SPOTS));
        MainActivity activity = start();
        // The action bar's custom view is the title, which other tests also tap to reload.
        assertEquals("WRFY", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        answers(activity, 1, "Library");
        RecyclerView list = activity.findViewById(R.id.wifiRecyclerView);
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the list is
        // brought to the top before the rows are read.
        scrollTo(list, 0);

        assertRow(list.findViewHolderForAdapterPosition(0).itemView, "Mill Cafe", "0.2 km", "Mbps", "54", View.VISIBLE);
        assertRow(list.findViewHolderForAdapterPosition(1).itemView, "Library", "1.5 km", "Mbps", "72", View.GONE);
    }

    static void assertRow(View row, String name, String distance, String speedLabel, String speedNumber, int plug) {
        assertEquals(name, text(row, R.id.spotnameTextView));
        assertEquals(distance, text(row, R.id.distanceTextView));
        assertEquals(speedLabel, text(row, R.id.speedlabelTextView));
        assertEquals(speedNumber, text(row, R.id.speednumberTextView));
        // Every row takes its district from the geocoder place set in setUp.
        assertEquals("Old Town", text(row, R.id.districtTextView));
        assertEquals(plug, row.findViewById(R.id.powerImageView).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheLast() throws Exception {
        // Page 1 holds five spots, the page size that the app treats as "more may follow". Page
        // 2's one-second body delay keeps it in flight while the test scrolls back and forth.
        server.enqueue(page(1, 5));
        server.enqueue(page(6, 3).setBodyDelay(1, TimeUnit.SECONDS));
        MainActivity activity = start();
        answers(activity, 1, "Spot5");
        RecyclerView list = activity.findViewById(R.id.wifiRecyclerView);

        // Reaching the last position sends the request for page 2.
        scrollTo(list, list.getAdapter().getItemCount() - 1);
        // Scrolling on while page 2 is on its way asks for no other page.
        scrollTo(list, 0);
        scrollTo(list, list.getAdapter().getItemCount() - 1);
        // Had the extra scrolling sent a second request, the final takeRequest would not be null.
        answers(activity, 2, "Spot8");
        // The adapter's private loading flag must be cleared once the page lands, or no later page
        // could be asked for.
        assertEquals(false, ReflectionHelpers.getField(list.getAdapter(), "loading"));

        // A page shorter than five is the last.
        scrollTo(list, list.getAdapter().getItemCount() - 1);
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        // Eight spots plus the one extra item.
        assertEquals(9, list.getAdapter().getItemCount());
    }

    @Test
    public void waitsForAFixWithoutHoldingTheScreen() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Without a last fix the app has no position, so the list request must wait.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        server.enqueue(page(1, 1));
        // The fix comes half a minute on, or as soon as the screen is free again.
        CountDownLatch free = new CountDownLatch(1);
        Thread fix = new Thread(() -> {
            try {
                // If the app blocked the main thread waiting for a fix, start() would not return
                // until this 30-second wait ran out and the thread supplied one.
                free.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            setGps(true);
        });
        fix.start();
        MainActivity activity = start();
        // No adapter yet means the list has not been built without a position.
        assertNull(adapter(activity));

        free.countDown();
        fix.join();
        // The fix now exists; a second of looper time lets the app's pending work notice it and
        // send page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        answers(activity, 1, "Spot1");
    }

    @Test
    public void swipeAndTitleReloadPageOne() throws Exception {
        server.enqueue(page(1, 2));
        server.enqueue(page(3, 2));
        // Each reload asks for page 1 again and replaces the list, not appends to it. The swipe
        // gives Spot3 and Spot4 (count 3), and the title tap gives Spot5 to Spot7 (count 4).
        server.enqueue(page(5, 3));
        // The geocoder finds no place for these spots.
        ShadowPlaceGeocoder.setPlace(null, null);
        MainActivity activity = start();
        answers(activity, 1, "Spot2");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.mainSwipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        answers(activity, 1, "Spot4");
        assertEquals(3, adapter(activity).getItemCount());

        activity.getSupportActionBar().getCustomView().performClick();
        answers(activity, 1, "Spot7");
        assertEquals(4, adapter(activity).getItemCount());
    }

    @Test
    public void tappingARowOpensDirectionsAndLogsTheClick() throws Exception {
        server.enqueue(new MockResponse().setBody(TWO_SPOTS));
        MainActivity activity = start();
        answers(activity, 1, "Library");
        RecyclerView list = activity.findViewById(R.id.wifiRecyclerView);
        scrollTo(list, 0);

        // Row 1 is the Library spot at 41.03,29.04.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The directions run from the current fix, 41.0,29.0, to the tapped spot's coordinates.
        assertEquals("http://maps.google.com/maps?saddr=41.0,29.0&daddr=41.03,29.04", intent.getDataString());
    }

    @Test
    public void locationSettingsOffAsksToTurnThemOn() throws Exception {
        setGps(false);
        server.enqueue(page(1, 1));
        MainActivity activity = start();
        // With GPS off the app raises a location-settings request with code 100 and asks the
        // server for nothing.
        assertEquals(100, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals(0, server.getRequestCount());

        setGps(true);
        // Reporting OK for request 100 once GPS is back on makes the app load page 1.
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        answers(activity, 1, "Spot1");
    }

    @Test
    public void locationPermissionIsAskedForAndGrantedLoadsTheList() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server.enqueue(page(1, 1));
        MainActivity activity = start();
        // Request code 1 is what onRequestPermissionsResult must echo below for the grant to be
        // handled.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Location enabled", ShadowToast.getTextOfLatestToast());
        answers(activity, 1, "Spot1");
    }

    @Test
    public void offlineAtStartSaysSoAndSchedulesTheClose() {
        // No active network makes the app report offline at start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long startTime = SystemClock.uptimeMillis();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // The app schedules its next main-looper task exactly 3000 ms after start.
        assertEquals(startTime + 3000,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

        // With no list yet, a tap on the title and the close do no more.
        screen.get().getSupportActionBar().getCustomView().performClick();
        screen.destroy();
        // No HTTP request is made offline, not even after the title tap or while the activity is
        // destroyed.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void serverErrorAndEmptyFirstPageAreToldApart() throws Exception {
        // The 500 answers the first load; the null data answers the reload from the title tap.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"data\":null}"));
        MainActivity activity = start();
        server.takeRequest(5, TimeUnit.SECONDS);
        // An HTTP error and a successful answer with no data must give different toasts.
        idleUntil(() -> "Um, there's something wrong.".equals(ShadowToast.getTextOfLatestToast()));

        activity.getSupportActionBar().getCustomView().performClick();
        server.takeRequest(5, TimeUnit.SECONDS);
        idleUntil(() -> "No wifi found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serviceSendsTheConnectedWifiOnly() throws Exception {
        // No wifi is connected yet, so the first check sends nothing.
        Robolectric.buildService(CheckWifiService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));

        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID("HomeNet");
        shadowOf(connection).setBSSID("02:00:00:00:00:01");
        shadowOf(connection).setLinkSpeed(72);
        shadowOf(connection).setNetworkId(1);
        shadowOf(connection).setSupplicantState(SupplicantState.COMPLETED);
        // The sticky battery broadcast is what CheckWifiService reads for the AC flag.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // One minute of looper time reaches the self-posted second check, which now finds the
        // connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("PATCH /sendwifi HTTP/1.1", request.getRequestLine());
        // The ssid keeps its quotes, the link speed goes out as 72.0, the label is the platform's
        // link-speed unit, and the position is setUp's GPS fix.
        assertEquals("{\"ssid\":\"\\\"HomeNet\\\"\",\"macaddress\":\"02:00:00:00:00:01\",\"speed_number\":72.0,"
                + "\"speed_label\":\"Mbps\",\"latitude\":41.0,\"longitude\":29.0,\"status\":\"COMPLETED\","
                + "\"is_plug_available\":true}", request.getBody().readUtf8());
    }

    @Test
    public void spotTakesDistrictAndStreetFromTheGeocoder() {
        // Fully qualified because android.net.wifi.WifiInfo is imported above.
        com.zenvolor.WifiInfo spot = new com.zenvolor.WifiInfo("Spot", null, null, null, 41.0, 29.0, null, null, false);
        spot.setDistrictAddress();
        // A lookup that finds nothing leaves them as they were.
        ShadowPlaceGeocoder.setPlace(null, null);
        spot.setDistrictAddress();
        // The second lookup found no place, so the first lookup's district and street remain.
        assertEquals("Old Town", spot.district);
        assertEquals("Mill Street", spot.address);
    }
}
