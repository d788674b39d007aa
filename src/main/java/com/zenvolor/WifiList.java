/*
 * Gson target for the wifi list response; the JSON array under the "data" key fills wifiList.
 */
package com.zenvolor;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WifiList {

    @SerializedName("data")
    private ArrayList<WifiInfo> wifiList;

    public void setWifiList(ArrayList<WifiInfo> wifiList) {
        this.wifiList = wifiList;
    }

    public ArrayList<WifiInfo> getWifiList() {
        return wifiList;
    }
}
