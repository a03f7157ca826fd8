package `in`.raltevik.payment.sdk.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import timber.log.Timber

/**
 * Last known location of the device from Android's location service.
 */
class LocationHelper(private val activity: Activity) {

    /**
     * Answers at once with the newest last known fix of any enabled provider, or null when there is
     * none or location permission is not granted.
     */
    fun getLastLocation(callback: (Location?) -> Unit) {
        callback(lastKnownLocation())
    }

    private fun lastKnownLocation(): Location? {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            Timber.e(e)
            null
        }
    }

    // getLastLocation leaves nothing pending, so a returning screen has nothing to pick up.
    fun onActivityResult(requestCode: Int, resultCode: Int) {
    }

    fun onResume() {
    }
}
