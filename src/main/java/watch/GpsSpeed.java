package watch;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Locale;

/**
 * Receives GPS fixes and turns the last one into a whole-number speed text in km/h or mph.
 */
public class GpsSpeed implements LocationListener {
    public LocationManager locationManager;
    public Context context;
    /** The speed as a whole number, or "" when there is no fix with a speed. */
    public String speedText = "";
    /** "km/h" or "mph", set by initUnits. */
    public static String unitLabel = "km/h";

    private volatile Location lastLocation;

    /**
     * Picks mph for the countries that use miles (US, GB, LR, MM), km/h for all others.
     */
    public static void initUnits(Context context) {
        Locale locale = Locale.getDefault();
        try {
            Configuration configuration = context.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = configuration.getLocales().get(0);
            } else {
                locale = configuration.locale;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String country = locale != null ? locale.getCountry() : "";
        if (country.equals("US") || country.equals("GB") || country.equals("LR") || country.equals("MM")) {
            unitLabel = "mph";
        } else {
            unitLabel = "km/h";
        }
    }

    /**
     * Refreshes speedText from the last fix received, else from the last known GPS fix.
     */
    public void updateSpeed() {
        Location location = lastLocation;
        if (location == null && locationManager != null) {
            try {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                // The location permission may be missing.
                e.printStackTrace();
            }
        }
        if (location == null || !location.hasSpeed()) {
            speedText = "";
            return;
        }
        // getSpeed is in metres per second.
        double factor = unitLabel.equals("mph") ? 2.2369363 : 3.6;
        speedText = Long.toString(Math.round(location.getSpeed() * factor));
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    // Abstract before API 29 (minSdk is 23), so these empty overrides are needed there.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
