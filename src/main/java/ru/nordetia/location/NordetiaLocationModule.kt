/*
 * An Expo module that checks whether location is on, starts and stops the background walk service,
 * and takes a single location fix on demand. OnCreate stores the live instance in a weak static
 * reference, which publish uses to emit the declared events to JavaScript.
 */
package ru.nordetia.location

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

class NordetiaLocationModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("NordetiaLocation")
    Events("location", "stopped", "error")

    OnCreate { current = WeakReference(this@NordetiaLocationModule) }
    // Cleared only if it still points to this instance, so a newer instance's registration
    // survives.
    OnDestroy { if (current?.get() == this@NordetiaLocationModule) current = null }

    Function("enabled") {
      val reactContext = appContext.reactContext!!
      val manager = reactContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      // Reports provider settings only and ignores whether permission is granted.
      manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    AsyncFunction("start") { title: String ->
      val reactContext = appContext.reactContext ?: throw IllegalStateException("Открой приложение и повтори запуск.")
      // The title is cut to 100 characters before being passed to the service.
      val intent = Intent(reactContext, WalkLocationService::class.java).putExtra("title", title.take(100))
      // From API 26 a background start must go through startForegroundService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) reactContext.startForegroundService(intent) else reactContext.startService(intent)
      Unit
    }

    AsyncFunction("stop") {
      // Does nothing when there is no React context.
      appContext.reactContext?.let { it.stopService(Intent(it, WalkLocationService::class.java)) }
    }

    AsyncFunction("locate") { promise: Promise ->
      val reactContext = appContext.reactContext
      if (reactContext == null) {
        promise.reject("E_LOCATION", "Открой приложение и повтори действие.", null)
        return@AsyncFunction
      }
      val handler = Handler(Looper.getMainLooper())
      // Runs on the main looper; the same handler later carries the task's timeout.
      handler.post(LocateTask(reactContext, handler, promise))
    }
  }

  /**
   * The name should be one of the events declared in the definition.
   */
  fun publish(name: String, data: Map<String, Any?>) = sendEvent(name, data)

  companion object { var current: WeakReference<NordetiaLocationModule>? = null }
}
