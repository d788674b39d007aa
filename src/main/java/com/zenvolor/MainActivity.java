/*
 * Main screen that lists nearby Wi-Fi spots, fetched page by page from a web API around the
 * device's location. Start-up runs as a chain: onCreate checks the network, then
 * showEnableLocationDialog checks the location settings. A settings dialog answers through
 * onActivityResult and a permission prompt through onRequestPermissionsResult, and every path that
 * succeeds ends in doTheRestAfterLocationEnabled. That method waits for a GPS fix, builds the list
 * and starts CheckWifiService, which onDestroy stops. The scroll listener, the two fetch methods
 * and refreshContent share lat, lon, currentPage, isLoading and isLastPage, and tapping an item
 * opens a map route and logs an analytics event.
 */
package com.zenvolor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    WifiInfoAdapter wifiInfoAdapter;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * Holds only the most recently fetched page, not everything the adapter shows.
     */
    List<WifiInfo> wifiList;
    ProgressBar progressBar;
    TextView textViewInitLocating;
    SwipeRefreshLayout mainSwipeRefresh;
    /**
     * Coordinates sent with every list request, written only by checkLocation; they keep their
     * last value when a later read is skipped while offline.
     */
    double lat = 0, lon = 0;
    private CheckWifiService checkWifiService;
    /**
     * Set to the application context in doTheRestAfterLocationEnabled; getCtx returns null before
     * that.
     */
    Context ctx;
    FirebaseAnalytics firebaseAnalytics;

    Intent mServiceIntent;

    /**
     * Page length the server is taken to use: a shorter page ends paging, and scrolling asks for
     * more only once at least this many items are listed.
     */
    private int PAGE_SIZE = 5;
    /**
     * Last page requested; the scroll listener raises it before each moreWifiList call and
     * refreshContent resets it to 1.
     */
    private int currentPage = 1;
    /**
     * isLastPage blocks further page requests until refreshContent clears it; isLoading is true
     * from the moment a page request is scheduled until its response or failure arrives.
     */
    private boolean isLastPage = false;
    private boolean isLoading = false;

    public Context getCtx() {
        return ctx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initActionBar();

        // Offline start shows a toast, then after three seconds closes the activity and ends the
        // process; online start goes on to the location settings check.
        if (isOnline()) {
            showEnableLocationDialog(MainActivity.this);
        } else {
            Toast.makeText(MyApplication.getInstance().getApplicationContext(), "No internet connection", Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    System.exit(0);
                }
            }, 3000);
        }

    }

    public void doTheRestAfterLocationEnabled() {
        checkLocation();

        // Keep polling until a location other than (0, 0) is obtained, a second apart so the UI
        // thread stays free; zero for both values means no fix yet, so a spot on exactly (0, 0)
        // would keep this polling.
        if (lat == 0 && lon == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        doTheRestAfterLocationEnabled();
                    }
                }
            }, 1000);
            return;
        }

        // Reached only once a fix exists, so the first list request already carries real
        // coordinates.
        recyclerView = findViewById(R.id.wifiRecyclerView);
        wifiInfoAdapter = new WifiInfoAdapter();
        recyclerView.setAdapter(wifiInfoAdapter);

        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(recyclerViewOnScrollListener);

        initWifiList();
        initListener();

        mainSwipeRefresh = findViewById(R.id.mainSwipeRefresh);
        mainSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });

        // ctx has to be set before the service is built, since both the constructor argument and
        // the intent's context come from getCtx().
        ctx = MyApplication.getInstance().getApplicationContext();

        checkWifiService = new CheckWifiService(getCtx());
        mServiceIntent = new Intent(getCtx(), checkWifiService.getClass());

        // Starts the service only when no running service matches its class name.
        if (!isMyServiceRunning(checkWifiService.getClass())) {
            startService(mServiceIntent);
        }
    }

    public void refreshContent() {
        // There is no list to reload before location setup has run.
        if (wifiInfoAdapter == null) {
            return;
        }
        // Resets paging so scrolling can fetch page 2 onward again, and setLoading(true) turns
        // back on the adapter loading state that reaching the last page turned off.
        currentPage = 1;
        isLoading = false;
        isLastPage = false;
        wifiInfoAdapter.setLoading(true);
        // checkLocation refreshes lat and lon first, so page 1 is fetched for the current
        // position; setRefreshing(false) runs at once, before the request returns.
        checkLocation();
        initWifiList();
        mainSwipeRefresh.setRefreshing(false);
    }

    public void initWifiList() {
        // Always asks for page 1, and unlike moreWifiList it neither touches isLoading nor checks
        // the page length.
        WrfyAPI wrfyAPI = RetrofitInstance.getRetrofitInstance().create(WrfyAPI.class);

        Call<WifiList> call = wrfyAPI.getWifiList(lat, lon, 1);

        call.enqueue(new Callback<WifiList>() {
            @Override
            public void onResponse(Call<WifiList> call, Response<WifiList> response) {
                // A 200 response puts the new page into the adapter; any other status only shows a
                // toast.
                if (response.code() == 200) {
                    wifiList = response.body().getWifiList();

                    if (wifiList != null) {
                        // District and street are filled in on each item before the adapter
                        // receives it.
                        setDistrictAddress(wifiList);

                        // The adapter is cleared only when it reports more than one item, and then
                        // the new page is added.
                        if(wifiInfoAdapter.getItemCount() > 1) {
                            wifiInfoAdapter.clear();
                        }
                        wifiInfoAdapter.addAll(wifiList);
                    } else {
                        Toast.makeText(MainActivity.this, "No wifi found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Um, there's something wrong.", Toast.LENGTH_SHORT).show();
                }

                // The progress bar and the locating text are hidden after any response, success or
                // not; onFailure leaves them as they are.
                progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);

                textViewInitLocating = findViewById(R.id.textViewInitLocating);
                textViewInitLocating.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<WifiList> call, Throwable t) {
                Toast.makeText(MainActivity.this, "Um, there's something wrong.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void moreWifiList(int page) {
        // The loading flag is released when the request returns, so scrolling sends no other page
        // while this one is still on its way.
        WrfyAPI wrfyAPI = RetrofitInstance.getRetrofitInstance().create(WrfyAPI.class);

        // page comes from currentPage, already raised by the scroll listener; after the first
        // page, the first scroll to the end requests page 2.
        Call<WifiList> call = wrfyAPI.getWifiList(lat, lon, page);

        call.enqueue(new Callback<WifiList>() {
            @Override
            public void onResponse(Call<WifiList> call, Response<WifiList> response) {
                isLoading = false;
                if (response.code() == 200) {
                    wifiList = response.body().getWifiList();

                    if (wifiList != null) {
                        setDistrictAddress(wifiList);

                        // A page shorter than PAGE_SIZE is read as the end of the list; with
                        // PAGE_SIZE 5, a page of 3 ends paging and turns the adapter's loading
                        // state off.
                        if(wifiList.size() < PAGE_SIZE) {
                            isLastPage = true;
                            wifiInfoAdapter.setLoading(false);
                        }
                        wifiInfoAdapter.addAll(wifiList);
                    } else {
                        // A null list also ends paging.
                        isLastPage = true;
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Um, there's something wrong.", Toast.LENGTH_SHORT).show();
                }

                progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);

                textViewInitLocating = findViewById(R.id.textViewInitLocating);
                textViewInitLocating.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<WifiList> call, Throwable t) {
                isLoading = false;
                Toast.makeText(MainActivity.this, "Um, there's something wrong.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void initActionBar() {
        // Replaces the action bar title with a centered white TextView in a font loaded from
        // assets; tapping it does the same as a pull to refresh.
        TextView tv = new TextView(getApplicationContext());
        // Assign the layout parameters to textview
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER);
        tv.setText("WRFY"); // Set text
        tv.setTextSize(20);
        tv.setTextColor(Color.parseColor("#FFFFFF")); // Set text color
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Black.ttf");
        tv.setTypeface(tf);

        // Passing DISPLAY_SHOW_CUSTOM as the only option hides the default title, so just the
        // custom view shows.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(tv);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshContent();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Scans the running services for one whose component class name equals the full name of
     * serviceClass, logging the outcome either way.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", true + "");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", false + "");
        return false;
    }

    @Override
    protected void onDestroy() {
        // Stops the service along with this screen, so it lives only as long as the activity; before
        // location setup has run there is no service intent.
        if (mServiceIntent != null) {
            stopService(mServiceIntent);
        }
        Log.i("MAINACT", "onDestroy!");
        super.onDestroy();
    }

    /**
     * Reverse geocodes each item's coordinates in place, asking for at most one English result,
     * and copies its sub-locality into district and its thoroughfare into address. An item with no
     * result, or whose lookup throws IOException, keeps its previous values and the loop goes on
     * to the next item.
     */
    public void setDistrictAddress(List<WifiInfo> wifiInfoList) {
        Geocoder geocoder;
        List<Address> addressList = null;

        geocoder = new Geocoder(MyApplication.getInstance().getApplicationContext(), Locale.ENGLISH);
        for (int i = 0; i < wifiInfoList.size(); i++) {
            try {
                addressList = geocoder.getFromLocation(wifiInfoList.get(i).latitude, wifiInfoList.get(i).longitude, 1);
                if (addressList != null && addressList.size() > 0) {
                    Address fetchedAddress = addressList.get(0);

                    wifiInfoList.get(i).district = fetchedAddress.getSubLocality();
                    wifiInfoList.get(i).address = fetchedAddress.getThoroughfare();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void initListener() {
        wifiInfoAdapter.setOnItemClickListener(new WifiInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The route starts at the position MyApplication read at app start, not at this
                // activity's lat and lon; with a start of 1.5,2.5 and an item at 3.0,4.0 the query
                // becomes saddr=1.5,2.5 and daddr=3.0,4.0.
                String spoint = MyApplication.getInstance().lat + "," + MyApplication.getInstance().lon;
                String dpoint = wifiInfoAdapter.getItem(position).latitude + "," + wifiInfoAdapter.getItem(position).longitude;

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + spoint + "&daddr=" + dpoint));

                startActivity(intent);

                // Every field is logged as a string, so the boolean and the coordinates go through
                // String.valueOf (true becomes "true"); the event is logged after the map intent
                // is started.
                Bundle params = new Bundle();
                params.putString("wifi_ssid", wifiInfoAdapter.getItem(position).ssid);
                params.putString("wifi_district", wifiInfoAdapter.getItem(position).district);
                params.putString("wifi_distance", wifiInfoAdapter.getItem(position).distance);
                params.putString("wifi_speedlabel", wifiInfoAdapter.getItem(position).speedLabel);
                params.putString("wifi_speednumber", wifiInfoAdapter.getItem(position).speedNumber);
                params.putString("wifi_macaddress", wifiInfoAdapter.getItem(position).macAddress);
                params.putString("wifi_plugavailable", String.valueOf(wifiInfoAdapter.getItem(position).isPlugAvailable));
                params.putString("wifi_lat", String.valueOf(wifiInfoAdapter.getItem(position).latitude));
                params.putString("wifi_lon", String.valueOf(wifiInfoAdapter.getItem(position).longitude));
                params.putString("wifi_viewposition", String.valueOf(position));

                MyApplication.getInstance().firebaseAnalytics.logEvent("wifi_click", params);
            }
        });
    }

    /**
     * Requests fine location with request code 1 when it is not granted, and
     * onRequestPermissionsResult handles the answer; when the system says a rationale should be
     * shown, no request is made.
     */
    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 1 is the code every permission request in this class uses; a denial or an empty
        // result array closes the activity and ends the process.
        switch (requestCode) {
            case 1: {

                //If user grants permission
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Location enabled", Toast.LENGTH_LONG).show();
                    doTheRestAfterLocationEnabled();
                } else {
                    finish();
                    System.exit(0);
                }
            }
        }
    }

    public void showEnableLocationDialog(Context mContext) {
        // The settings check below goes through SettingsClient; this client is connected here and
        // disconnected in both result listeners.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .build();

        googleApiClient.connect();

        //Location request
        LocationRequest locationRequest = LocationRequest.create();
        // The request only describes what the settings must allow: high accuracy, updates every 10
        // s and no faster than every 5 s; it is used for nothing but the settings check.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient settingsClient = LocationServices.getSettingsClient(MainActivity.this);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        //Location enabled
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                googleApiClient.disconnect();
                //If grant existing permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(MyApplication.getInstance().getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    //If user not grant permission
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},1);
                } else {
                    doTheRestAfterLocationEnabled();
                }
            }
        });

        //Location not enabled
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                googleApiClient.disconnect();
                // Only a resolvable failure shows the system dialog, under request code 100, and
                // the dialog's answer comes back in onActivityResult.
                if (e instanceof ResolvableApiException) {
                    //Location settings are not satisfied, But this can be fixed by showing the user a dialog.
                    try {
                        //Show the dialog by calling startResolutionForResult() and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(MainActivity.this, 100);
                    } catch (IntentSender.SendIntentException sendEx) {
                        Toast.makeText(MyApplication.getInstance().getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 100 matches the settings dialog started in showEnableLocationDialog. Yes continues
        // as a passed settings check would, asking for permission first when needed, and any other
        // result closes the activity and ends the process. Both outcomes log a wifi_loc_settings
        // event with OK or Leave.
        switch (requestCode) {
            //Check requested dialog
            case 100:
                //If user press yes
                if (resultCode == Activity.RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                        //If user not grant permission
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},1);
                    } else {
                        doTheRestAfterLocationEnabled();
                    }

                    // Firebase Tag
                    Bundle params = new Bundle();
                    params.putString("wifi_loc_settings_option", "OK");

                    MyApplication.getInstance().firebaseAnalytics.logEvent("wifi_loc_settings", params);
                    break;
                } else {
                    Toast.makeText(getApplicationContext(), "Location not enabled", Toast.LENGTH_LONG).show();

                    // Firebase Tag
                    Bundle params = new Bundle();
                    params.putString("wifi_loc_settings_option", "Leave");

                    MyApplication.getInstance().firebaseAnalytics.logEvent("wifi_loc_settings", params);

                    finish();
                    System.exit(0);
                }
        }
    }

    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Asks for the next page when the last item is in view: with 5 items, first visible
            // position 1 and 4 children shown, 4 + 1 >= 5 passes. totalItemCount >= PAGE_SIZE
            // keeps a first page shorter than 5 from triggering it, and an empty list gives a
            // first position of -1, which fails the check.
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            if (!isLoading && !isLastPage) {
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0
                        && totalItemCount >= PAGE_SIZE) {

                    // isLoading is set at once so scroll events during the 100 ms delay schedule
                    // nothing more; currentPage is raised only when the delayed call runs.
                    isLoading = true;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            currentPage += 1;
                            moreWifiList(currentPage);
                        }
                    }, 100);
                }
            }
        }
    };

    /**
     * Reads a fix from GPSTracker only when online. If GPSTracker reports it cannot get a
     * location, the activity closes and the process ends; offline, the coordinates are left
     * unchanged.
     */
    public void checkLocation() {
        if (isOnline()) {
            GPSTracker gpsTracker = new GPSTracker(MainActivity.this);

            if (gpsTracker.canGetLocation()) {
                lat = gpsTracker.getLatitude();
                lon = gpsTracker.getLongitude();
            } else {
                finish();
                System.exit(0);
            }
        } else {
            Toast.makeText(this, "Please check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when the active network is connected or connecting, false when there is no active
     * network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
