/*
 * Retrofit interface for the wifi service: a paged GET of wifi spots near a latitude and
 * longitude, and a PATCH that sends one Wifi as the request body.
 */
package com.zenvolor;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.Query;

public interface WrfyAPI {

    @GET("getwifi")
    Call<WifiList> getWifiList(@Query("latitude")  double latitude,
                               @Query("longitude") double longitude,
                               @Query("page")      int page);

    @PATCH("sendwifi")
    Call<Wifi> sendWifi(@Body Wifi wifi);

}
