/*
 * Defines the device contract that App fills in: serial lookup, location lookup and launcher
 * setting each answer through a callback interface rather than a return value. A static helper
 * tests whether Google Play services report SUCCESS for the given context.
 */
package in.raltevik.payment.sdk.app;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public abstract class BaseApp {

    /**
     * Five minutes in milliseconds: 1000 × 60 × 5 = 300000.
     */
    public static long LOCATION_REFRESH_TIME = (1000 * 60 * 5);


    public interface LauncherInterface {
        public void onResult(boolean result);
    }


    public static boolean isPlayServiceAvailable(final Context context) {

        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public abstract void getDeviceSerial(Context context, SerialNumberInterface sni);


    public abstract void getLocation(Context context, ILatLngAction ila);

    public abstract void setLauncher(Context context, String sourcePkg, String cls, LauncherInterface li);



    public interface ILatLngAction {
        void onLocation(iLatLng latlng);
    }
}
