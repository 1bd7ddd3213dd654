/*
 * Opens the system location settings screen and reports whether the GPS provider is enabled.
 */
package device.settings;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public class LocationToggle {

    private Context context;
    private LocationManager locationManager;

    public LocationToggle(Context context)
    {
        this.context = context;

        // The manager is fetched once here and reused by every later check.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void openLocationSettings()
    {
        Intent intent =  new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    // CHECKING
    public int isGpsEnabled()
    {
        // Only the GPS provider is checked, and the result is 1 for on or 0 for off.
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) ? 1 : 0;
    }
}
