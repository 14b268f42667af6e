// Stand-in for the Expo modules runtime: keeps a module's hooks and functions and runs them as the host.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  private var onCreate = {}
  private var onDestroy = {}
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  init { body() }

  fun Name(name: String) = Unit
  fun Events(vararg names: String) = Unit
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun <R> Function(name: String, body: () -> R) = AsyncFunction(name, body)
  fun <R> AsyncFunction(name: String, body: () -> R) { functions[name] = { _, promise -> promise.resolve(body()) } }
  // A member extension ranks below the member above, so a lambda without parameters picks that one.
  inline fun <reified P0, R> ModuleDefinition.AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args, promise -> if (P0::class == Promise::class) body(promise as P0) else promise.resolve(body(args[0] as P0)) }
  }

  fun create() = onCreate()
  fun destroy() = onDestroy()

  fun call(name: String, args: List<Any?>, promise: Promise) =
    try { functions.getValue(name)(args, promise) } catch (e: Exception) { promise.reject("E_CALL", e.message, e) }
}
