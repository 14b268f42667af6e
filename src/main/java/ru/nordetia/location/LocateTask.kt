/*
 * Gets a single device location for a promise, trying cached fixes first and then live updates.
 * run picks the providers, resolves at once with the most accurate fresh cached fix, or else
 * subscribes to every enabled provider under a 20-second timeout. The listener, the timeout and
 * every error path all end in finish. finish settles the promise exactly once, then cancels the
 * timeout and the subscription.
 */
package ru.nordetia.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.Promise

internal class LocateTask(
  private val context: Context,
  private val handler: Handler,
  private val promise: Promise
) : Runnable {
  /**
   * Assigned at the start of run, before anything that can reach finish.
   */
  private lateinit var manager: LocationManager
  /**
   * Guards against a second settle when several providers report, or when a fix and the timeout
   * both arrive.
   */
  private var finished = false
  /**
   * Set in run from the fine-location permission; the listener reads it to choose the accuracy
   * limit.
   */
  private var precise = false

  private val listener = object : LocationListener {
    override fun onLocationChanged(location: Location) {
      // Stale or too coarse updates are ignored, and the subscription keeps running until a good
      // fix or the timeout.
      if (isFresh(precise, location)) finish(location)
    }
    @Deprecated("Android location callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit
  }

  private val timeout = Runnable {
    finish(null, "Не удалось получить свежую геопозицию. Попробуй у окна или на улице.")
  }

  override fun run() {
    manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Without fine permission only the network provider is asked, and fixes are accepted up to
    // 50,000 m accuracy.
    precise = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val providers: List<String>
    try {
      providers = manager.enabledProviders(precise)
      // Example with precise set: a GPS fix 30 s old at 12 m and a network fix 10 s old at 800 m;
      // the network fix fails the 500 m limit, so GPS is chosen.
      val best = providers.mapNotNull { manager.getLastKnownLocation(it) }.filter { isFresh(precise, it) }.minByOrNull { it.accuracy }
      if (best != null) return finish(best)
      // With no cached fix and no enabled provider there is nothing to subscribe to.
      if (providers.isEmpty()) return finish(null, "Включи геопозицию в настройках телефона.")
    } catch (_: SecurityException) {
      return finish(null, "Разреши геопозицию в настройках телефона.")
    } catch (_: Exception) {
      return finish(null)
    }
    try {
      // Posted before subscribing; any failure below goes through finish, which removes it again.
      handler.postDelayed(timeout, 20_000)
      // Updates come every 1000 ms with no minimum distance, on the main looper. This is the same
      // thread as run and the timeout, so finished needs no locking.
      providers.forEach { manager.requestLocationUpdates(it, 1_000, 0f, listener, Looper.getMainLooper()) }
    } catch (_: SecurityException) {
      finish(null, "Разреши геопозицию в настройках телефона.")
    } catch (_: Exception) { finish(null) }
  }

  private fun finish(location: Location?, message: String? = null) {
    if (finished) return
    finished = true
    handler.removeCallbacks(timeout)
    // Also runs when no subscription was made; any failure here is swallowed so the promise still
    // gets settled.
    try { manager.removeUpdates(listener) } catch (_: Exception) {}
    // A null location means failure, with the code E_LOCATION and the given or default message.
    if (location == null) promise.reject("E_LOCATION", message ?: "Не удалось определить геопозицию.", null)
    else promise.resolve(location.toMap())
  }

  private companion object {
    // A fix counts when it is at most a minute old and accurate enough for the granted permission.
    fun isFresh(precise: Boolean, location: Location) =
      SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos in 0..60_000_000_000 &&
        location.hasAccuracy() && location.accuracy <= if (precise) 500f else 50_000f
  }
}

// Shared with WalkLocationService: the providers asked for, and the map that a fix is sent as.
internal fun LocationManager.enabledProviders(precise: Boolean) =
  (if (precise) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER) else listOf(LocationManager.NETWORK_PROVIDER))
    .filter { isProviderEnabled(it) }

/**
 * Accuracy is widened so that all three values are Doubles.
 */
internal fun Location.toMap() = mapOf("latitude" to latitude, "longitude" to longitude, "accuracy" to accuracy.toDouble())
