/*
 * Stand-in for the Flutter engine (not served by the registries) and its Dart side: method channels
 * on a messenger that routes Dart's calls to the handler set for a channel name, and the app's calls
 * to [BinaryMessenger.dart], which the launcher and the tests play.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
  interface Result {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
  }

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
  }

  fun invokeMethod(method: String, arguments: Any?) = invokeMethod(method, arguments, null)

  fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
    messenger.dart(name, MethodCall(method, arguments), callback ?: Reply())
  }
}

class BinaryMessenger {
  val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  /** Dart's side of the app's calls; it answers notImplemented until the launcher or a test sets it. */
  var dart: (channel: String, call: MethodCall, result: MethodChannel.Result) -> Unit =
    { _, _, result -> result.notImplemented() }

  /** A call from Dart: the answer of the channel's handler, or notImplemented where none is set. */
  fun call(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
    return reply
  }
}

/** An answer as Dart receives it. */
class Reply : MethodChannel.Result {
  var answered = false
  var value: Any? = null
  var error: String? = null
  var notImplemented = false

  override fun success(result: Any?) { answered = true; value = result }
  override fun error(code: String, message: String?, details: Any?) { answered = true; error = "$code: $message" }
  override fun notImplemented() { answered = true; notImplemented = true }

  override fun toString() = when {
    !answered -> "(no answer yet)"
    notImplemented -> "notImplemented"
    error != null -> "error $error"
    else -> value.toString()
  }
}
