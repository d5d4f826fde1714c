// Stand-in for the Flutter method channel (not served on a registry): handlers and outgoing calls
// go through the stand-in BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The answer to one call. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setHandler(name, handler)
    }

    /**
     * The call is only recorded, whereas Flutter encodes it and sends it to Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, method, arguments)
    }
}
