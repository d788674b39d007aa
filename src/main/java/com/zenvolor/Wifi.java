/*
 * Gson-mapped model of one hotspot as the API describes it: each SerializedName ties a JSON key
 * such as "speed_number" or "is_plug_available" to its field. The constructor stores all eight
 * values unchanged, and the getters and setters read and write the fields directly with no checks.
 */
package com.zenvolor;

import com.google.gson.annotations.SerializedName;

public class Wifi {
    @SerializedName("ssid")
    String ssid;

    @SerializedName("macaddress")
    String macAddress;

    /**
     * Declared double here, while WifiInfo maps the same key to a String; only WifiInfo also
     * carries distance.
     */
    @SerializedName("speed_number")
    double speedNumber;

    @SerializedName("speed_label")
    String speedLabel;

    @SerializedName("latitude")
    double latitude;

    @SerializedName("longitude")
    double longitude;

    @SerializedName("status")
    String status;

    @SerializedName("is_plug_available")
    boolean isPlugAvailable;

    /**
     * There are no setter or getter methods for isPlugAvailable.
     */
    public Wifi(String ssid, String macAddress, double speedNumber, String speedLabel, double latitude, double longitude, String status, boolean isPlugAvailable) {
        this.ssid = ssid;
        this.macAddress = macAddress;
        this.speedNumber = speedNumber;
        this.speedLabel = speedLabel;
        this.latitude = latitude;
        this.longitude = longitude;
        this.status = status;
        this.isPlugAvailable = isPlugAvailable;
    }

    public String getSsid() {
        return ssid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public double getSpeedNumber() {
        return speedNumber;
    }

    public String getSpeedLabel() {
        return speedLabel;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getStatus() {
        return status;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setSpeedNumber(double speedNumber) {
        this.speedNumber = speedNumber;
    }

    public void setSpeedLabel(String speedLabel) {
        this.speedLabel = speedLabel;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
