package com.zenvolor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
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

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String TWO_SPOTS = "{\"data\":["
            + "{\"ssid\":\"\\\"Mill Cafe\\\"\",\"macaddress\":\"aa:bb:cc:00:00:01\",\"speed_number\":\"54\","
            + "\"speed_label\":\"MBPS\",\"latitude\":41.01,\"longitude\":29.02,\"status\":\"COMPLETED\","
            + "\"distance\":\"0.2 km\",\"is_plug_available\":true},"
            + "{\"ssid\":\"Library\",\"macaddress\":\"aa:bb:cc:00:00:02\",\"speed_number\":\"72\","
            + "\"speed_label\":\"mbps\",\"latitude\":41.03,\"longitude\":29.04,\"status\":\"COMPLETED\","
            + "\"distance\":\"1.5 km\",\"is_plug_available\":false}]}";

    MockWebServer server = new MockWebServer();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Uri api = Uri.parse(app.getString(R.string.api_base_url));
        server.start(InetAddress.getByName(api.getHost()), api.getPort());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.0);
        location.setLongitude(29.0);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ShadowPlaceGeocoder.setPlace("Old Town", "Mill Street");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper until the condition holds, as the answers come from OkHttp's thread. */
    static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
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
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("WRFY", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("/getwifi?latitude=41.0&longitude=29.0&page=1", request.getPath());

        final RecyclerView list = activity.findViewById(R.id.wifiRecyclerView);
        idleUntil(() -> list.getAdapter().getItemCount() == 3);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Mill Cafe", text(first, R.id.spotnameTextView));
        assertEquals("0.2 km", text(first, R.id.distanceTextView));
        assertEquals("Mbps", text(first, R.id.speedlabelTextView));
        assertEquals("54", text(first, R.id.speednumberTextView));
        assertEquals("Old Town", text(first, R.id.districtTextView));
        assertEquals(View.VISIBLE, first.findViewById(R.id.powerImageView).getVisibility());

        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Library", text(second, R.id.spotnameTextView));
        assertEquals("1.5 km", text(second, R.id.distanceTextView));
        assertEquals("Mbps", text(second, R.id.speedlabelTextView));
        assertEquals("72", text(second, R.id.speednumberTextView));
        assertEquals("Old Town", text(second, R.id.districtTextView));
        assertEquals(View.GONE, second.findViewById(R.id.powerImageView).getVisibility());
    }
}
