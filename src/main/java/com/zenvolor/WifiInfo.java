/*
 * Gson-mapped model of one hotspot in a list response, like Wifi but with speed_number as a String
 * and an extra distance. district and address carry no SerializedName and are filled by reverse
 * geocoding, either by MainActivity.setDistrictAddress for a whole page or by this class's own
 * setDistrictAddress for one item.
 */
package com.zenvolor;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class WifiInfo {
    @SerializedName("ssid")
    String ssid;

    @SerializedName("macaddress")
    String macAddress;

    @SerializedName("speed_number")
    String speedNumber;

    @SerializedName("speed_label")
    String speedLabel;

    @SerializedName("latitude")
    double latitude;

    @SerializedName("longitude")
    double longitude;

    @SerializedName("status")
    String status;

    @SerializedName("distance")
    String distance;

    @SerializedName("is_plug_available")
    boolean isPlugAvailable;

    String district, address;

    public WifiInfo(String ssid, String macAddress, String speedNumber, String speedLabel, double latitude, double longitude, String status, String distance, boolean isPlugAvailable) {
        this.ssid = ssid;
        this.macAddress = macAddress;
        this.speedNumber = speedNumber;
        this.speedLabel = speedLabel;
        this.latitude = latitude;
        this.longitude = longitude;
        this.status = status;
        this.distance = distance;
        this.isPlugAvailable = isPlugAvailable;
    }

    /**
     * Looks up at most one English address for this item's coordinates through the application
     * context; with no result or an IOException, district and address keep their earlier values.
     */
    public void setDistrictAddress() {
        Geocoder geocoder;
        List<Address> addressList = null;

        geocoder = new Geocoder(MyApplication.getInstance().getApplicationContext(), Locale.ENGLISH);
        try {
            addressList = geocoder.getFromLocation(latitude, longitude, 1);
            if (addressList != null && addressList.size() > 0) {
                Address fetchedAddress = addressList.get(0);

                district = fetchedAddress.getSubLocality();
                address = fetchedAddress.getThoroughfare();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
