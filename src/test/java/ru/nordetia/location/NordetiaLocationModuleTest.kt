package ru.nordetia.location

import android.Manifest
import android.app.Notification
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.Promise
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NordetiaLocationModuleTest {
  /**
   * Keeps the resolved value or, on rejection, only the message, so each test checks one field
   * whatever the outcome.
   */
  class Result : Promise {
    var value: Any? = null
    override fun resolve(value: Any?) { this.value = value }
    override fun reject(code: String, message: String?, cause: Throwable?) { value = message }
  }

  private val app = RuntimeEnvironment.getApplication().also { shadowOf(it).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) }
  private val manager = shadowOf(app.getSystemService(LocationManager::class.java))
  private val events = mutableListOf<Pair<String, Any?>>()
  private val module = NordetiaLocationModule().apply { appContext.reactContext = app; eventListener = { name, body -> events += name to body } }
  private val definition = module.definition().apply { create() }
  private val fix = mapOf("latitude" to 59.9, "longitude" to 30.3, "accuracy" to 10.0)
  private val off = "Включи геопозицию в настройках телефона."

  private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
  /**
   * idle(0) runs tasks already posted to the main looper without advancing the clock.
   */
  private fun call(name: String, vararg args: Any?) = Result().also { definition.call(name, args.toList(), it); idle(0) }

  // Updates come at most once a second.
  private fun simulate(accuracy: Float = 10f) = manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
    // Stamped with the current elapsed time so the fix counts as fresh.
    latitude = 59.9; longitude = 30.3; this.accuracy = accuracy; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
  }).also { idle(1) }

  private fun startWalk() = call("start", "Прогулка").let { shadowOf(app).nextStartedService }
    .let { it to Robolectric.buildService(WalkLocationService::class.java, it).create().startCommand(0, 1) }

  @Test fun enabled() {
    assertEquals(true, call("enabled").value)
    manager.setLocationEnabled(false)
    assertEquals(false, call("enabled").value)
  }

  @Test fun locate() {
    val result = call("locate")
    simulate()
    assertEquals(fix, result.value)
  }

  @Test fun locateTakesOnlyFreshPreciseFixes() {
    // A new Location has elapsedRealtimeNanos 0, so after 120 s the last-known fix below is two
    // minutes old and must not resolve locate.
    idle(120)
    manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { accuracy = 10f })
    val result = call("locate")
    // A fix with 600 m accuracy is expected to be ignored, which leaves the promise unsettled.
    simulate(600f)
    assertEquals(null, result.value)
    simulate()
    assertEquals(fix, result.value)
  }

  @Test fun locateAndStartReject() {
    val late = call("locate")
    // No fix arrives, so after 20 s of clock the call is expected to have been rejected with the
    // timeout message.
    idle(20)
    assertEquals("Не удалось получить свежую геопозицию. Попробуй у окна или на улице.", late.value)
    manager.setLocationEnabled(false)
    assertEquals(off, call("locate").value)
    // With no react context, both locate and start are expected to reject with a message rather
    // than use location services.
    module.appContext.reactContext = null
    assertEquals("Открой приложение и повтори действие.", call("locate").value)
    assertEquals("Открой приложение и повтори запуск.", call("start", "Прогулка").value)
  }

  @Test fun start() {
    val (intent, walk) = startWalk()
    assertEquals(WalkLocationService::class.java.name, intent.component?.className)
    assertEquals("Прогулка", shadowOf(walk.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    simulate()
    assertEquals("location" to fix, events.last())
  }

  @Test fun stop() {
    val walk = startWalk().second
    call("stop")
    assertEquals(WalkLocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    // Destroying the service by hand stands in for the system finishing it after stop, and
    // onDestroy then publishes "stopped".
    walk.destroy()
    assertEquals("stopped", events.last().first)
  }

  @Test fun startWithoutProviders() {
    manager.setLocationEnabled(false)
    val walk = startWalk().second
    assertEquals("error" to mapOf("message" to off), events.last())
    assertTrue(shadowOf(walk.get()).isStoppedBySelf)
  }
}
