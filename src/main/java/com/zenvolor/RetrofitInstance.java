/*
 * Lazily builds one shared Retrofit at the api_base_url string resource, with Gson for bodies, and
 * hands each enqueued call's callback to the main looper.
 */
package com.zenvolor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit for WrfyAPI, at the base URL of the api_base_url setting; callbacks are
 * delivered on the main thread.
 */
public class RetrofitInstance {
    private static Retrofit retrofit;

    public static synchronized Retrofit getRetrofitInstance() {
        // Being synchronized, concurrent first calls build only one instance; every later call
        // returns the cached one.
        if (retrofit == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(MyApplication.getInstance().getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainHandler.post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }
}
