// Stand-in for the Flutter method channel (not served on a registry): handlers and outgoing calls
// go through the stand-in BinaryMessenger.
package h.a.d.a

import io.flutter.plugin.common.BinaryMessenger

class j_2(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: i_2, result: d_2)
    }

    /** The answer to one call: [b] success, [a] error. */
    interface d_2 {
        fun b(result: Any?)
        fun a(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun e(handler: MethodCallHandler) {
        messenger.setHandler(name, handler)
    }

    fun c(method: String, arguments: Any?) {
        messenger.send(name, method, arguments)
    }
}
