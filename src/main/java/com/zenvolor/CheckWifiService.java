/*
 * Reports the phone's connected wifi to the API through WrfyAPI.sendWifi, first as soon as the
 * service is started and then once a minute while it runs. A single Runnable on a Handler, bound
 * to the looper of the thread that creates the service, does each check and then posts itself
 * again. onStartCommand and onDestroy therefore only have to cancel or restart that one chain.
 * Each report bundles the connection's SSID, BSSID, link speed and supplicant state with the
 * GPSTracker position and whether the charger is on AC.
 */
package com.zenvolor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * While it runs, reports the wifi the phone is connected to with WrfyAPI.sendWifi, on start and
 * then every INTERVAL milliseconds; nothing is sent while no wifi is connected.
 */
public class CheckWifiService extends Service {
    private static final long INTERVAL = 60 * 1000;

    private final Handler handler = new Handler();
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            sendConnectedWifi();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public CheckWifiService() {
        super();
    }

    public CheckWifiService(Context applicationContext) {
        super();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dropping any pending run first keeps repeated start commands from starting a second
        // chain of checks; the fresh post then checks at once.
        handler.removeCallbacks(check);
        handler.post(check);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Without this, the self-reposting check would keep running on the Handler after the
        // service is gone.
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void sendConnectedWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo connection = wifiManager.getConnectionInfo();
        // A network id of -1 means no configured network is joined, so nothing is reported.
        if (connection == null || connection.getNetworkId() == -1) {
            return;
        }

        // A null receiver only reads the last sticky battery broadcast and registers nothing. The
        // flag is true for AC power only, so USB or wireless charging counts as unplugged.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean isPlugAvailable = battery != null
                && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_AC;

        // Latitude and longitude stay 0 when the location permission or a last fix is missing.
        GPSTracker gpsTracker = new GPSTracker(this);
        Wifi wifi = new Wifi(connection.getSSID(), connection.getBSSID(), connection.getLinkSpeed(),
                android.net.wifi.WifiInfo.LINK_SPEED_UNITS, gpsTracker.getLatitude(), gpsTracker.getLongitude(),
                connection.getSupplicantState().toString(), isPlugAvailable);

        WrfyAPI wrfyAPI = RetrofitInstance.getRetrofitInstance().create(WrfyAPI.class);
        wrfyAPI.sendWifi(wifi).enqueue(new Callback<Wifi>() {
            @Override
            public void onResponse(Call<Wifi> call, Response<Wifi> response) {
                Log.i("CheckWifiService", "sendWifi: " + response.code());
            }

            @Override
            public void onFailure(Call<Wifi> call, Throwable t) {
                Log.e("CheckWifiService", "sendWifi failed", t);
            }
        });
    }
}
