package app.rial.sdk.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Provides device location
 */
class LocationProvider(private val context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Get current device location.
     * Returns null if location unavailable or permission denied.
     */
    suspend fun getCurrentLocation(): Location? {
        // Only fine location permission counts; with coarse alone this returns null.
        if (!hasLocationPermission()) {
            return null
        }

        // Both branches resume at once from cached fixes; no location request is started.
        return suspendCancellableCoroutine { continuation ->
            try {
                // Try GPS first, if its last fix is recent
                val gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                // A GPS fix is used only if under a minute old; otherwise the network fix is
                // returned at any age, or null.
                if (gpsLocation != null && isLocationRecent(gpsLocation)) {
                    continuation.resume(gpsLocation)
                } else {
                    // Fall back to network location
                    val networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    continuation.resume(networkLocation)
                }
            } catch (e: SecurityException) {
                // Permission denied at runtime
                continuation.resume(null)
            }
        }
    }

    /**
     * Check if location permissions are granted
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Check if location is recent (within last minute)
     */
    private fun isLocationRecent(location: Location): Boolean {
        val ageMillis = System.currentTimeMillis() - location.time
        // Strict bound: a fix 59,999 ms old is recent, one 60,000 ms old is not.
        return ageMillis < 60_000 // 1 minute
    }
}
