// Stand-in for the Flutter binary messenger (not served on a registry). It keeps each channel's
// handler by name and every call native code sent to Dart, so a caller can play the Dart side.
package io.flutter.plugin.common

import h.a.d.a.i_2
import h.a.d.a.j_2

class BinaryMessenger {
    class Sent(val channel: String, val method: String, val arguments: Any?)

    /** What a handler answered: success with [value], an error [code], or not implemented. */
    class Answer : j_2.d_2 {
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        var notImplemented = false

        override fun b(result: Any?) {
            value = result
        }

        override fun a(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            code = errorCode
            message = errorMessage
        }

        override fun notImplemented() {
            notImplemented = true
        }
    }

    private val handlers = HashMap<String, j_2.MethodCallHandler>()
    val sent = ArrayList<Sent>()

    fun setHandler(channel: String, handler: j_2.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** Dart calling [method] on [channel]; a channel with no handler answers not implemented. */
    fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Answer {
        val answer = Answer()
        val handler = handlers[channel]
        if (handler == null) answer.notImplemented() else handler.onMethodCall(i_2(method, arguments), answer)
        return answer
    }

    fun send(channel: String, method: String, arguments: Any?) {
        sent.add(Sent(channel, method, arguments))
    }
}
