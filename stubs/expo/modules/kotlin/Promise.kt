// Stand-in for the Expo modules runtime: the caller's side of an async call, settled once.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
