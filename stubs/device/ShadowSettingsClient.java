/*
 * Stand-in for Google Play services' location settings check, which is not on this device: a
 * Robolectric shadow of SettingsClient (listed in robolectric.properties). It answers from the
 * LocationManager's GPS provider: success when it is on, else a ResolvableApiException whose
 * resolution opens the location settings.
 */

package device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SettingsClient.class)
public class ShadowSettingsClient {

    /**
     * The request is ignored and only GPS is checked, whereas Play services weighs the settings
     * the request asks for.
     */
    @Implementation
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        PendingIntent resolution = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", resolution)));
    }
}
