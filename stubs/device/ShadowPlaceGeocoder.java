/*
 * Stand-in for the device's geocoding service, which is not here: a Robolectric shadow of Geocoder
 * (listed in robolectric.properties) that answers every position with the district and street the
 * device was given by setPlace, and with null, as a geocoder may answer, when it has no place.
 */

package device;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowPlaceGeocoder {
    private static String district, street;

    public static void setPlace(String district, String street) {
        ShadowPlaceGeocoder.district = district;
        ShadowPlaceGeocoder.street = street;
    }

    @Resetter
    public static void reset() {
        setPlace(null, null);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /**
     * Out-of-range latitude or longitude is accepted here; Android's Geocoder throws
     * IllegalArgumentException.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        if (district == null) {
            return null;
        }
        List<Address> addresses = new ArrayList<>();
        if (maxResults > 0) {
            Address address = new Address(Locale.ENGLISH);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setSubLocality(district);
            address.setThoroughfare(street);
            addresses.add(address);
        }
        return addresses;
    }
}
