// Stand-in for the Expo modules runtime: the host gives a module its context and event listener.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext { var reactContext: Context? = null }

abstract class Module {
  val appContext = AppContext()
  var eventListener: (String, Map<String, Any?>) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>) = eventListener(name, body)
}
