/*
 * Runs a foreground service that streams location fixes to the module during a walk.
 * onStartCommand posts an ongoing notification, then subscribes this listener to each provider
 * returned for the current permission level. Each fix, and the final stop, is forwarded as an
 * event through publish. A missing provider or permission becomes an "error" event and ends the
 * service, and onDestroy unsubscribes the listener.
 */
package ru.nordetia.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper

class WalkLocationService : Service(), LocationListener {
  private val manager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

  override fun onBind(intent: Intent?) = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    try {
      // startForegroundService waits a few seconds for startForeground.
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
          .createNotificationChannel(NotificationChannel("walk", "Прогулка", NotificationManager.IMPORTANCE_LOW))
        Notification.Builder(this, "walk")
      } else Notification.Builder(this)
      startForeground(1, builder.setContentTitle(intent?.getStringExtra("title")).setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setOngoing(true).build())
      val precise = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      val providers = manager.enabledProviders(precise)
      // fail stops the service but does not return; the empty list makes the next line do nothing,
      // so execution still reaches START_NOT_STICKY.
      if (providers.isEmpty()) fail("Включи геопозицию в настройках телефона.")
      // Interval 1000 ms with a 0 m minimum distance, so movement of any size is reported;
      // callbacks run on the main looper.
      providers.forEach { manager.requestLocationUpdates(it, 1_000, 0f, this, Looper.getMainLooper()) }
    } catch (_: SecurityException) {
      fail("Разреши геопозицию в настройках телефона.")
    }
    return START_NOT_STICKY
  }

  override fun onLocationChanged(location: Location) {
    publish("location", location.toMap())
  }
  @Deprecated("Android location callback")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
  override fun onProviderEnabled(provider: String) = Unit
  override fun onProviderDisabled(provider: String) = Unit

  override fun onDestroy() {
    manager.removeUpdates(this)
    publish("stopped", mapOf())
    super.onDestroy()
  }

  private fun fail(message: String) {
    publish("error", mapOf("message" to message))
    stopSelf()
  }

  /**
   * If the module has not set current, or its reference is empty, the event is dropped.
   */
  private fun publish(name: String, data: Map<String, Any?>) = NordetiaLocationModule.current?.get()?.publish(name, data)
}
