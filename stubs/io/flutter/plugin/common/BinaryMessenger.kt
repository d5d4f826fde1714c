// Stand-in for the Flutter binary messenger (not served on a registry). It keeps each channel's
// handler by name and every call native code sent to Dart, so a caller can play the Dart side.
package io.flutter.plugin.common

/**
 * A class with call and send here, while Flutter's BinaryMessenger is an interface that passes
 * encoded ByteBuffer messages.
 */
class BinaryMessenger {
    class Sent(val channel: String, val method: String, val arguments: Any?)

    /** What a handler answered: success with [value], an error [code], or not implemented. */
    class Answer : MethodChannel.Result {
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            code = errorCode
            message = errorMessage
        }

        override fun notImplemented() {
            notImplemented = true
        }
    }

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val sent = ArrayList<Sent>()

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** Dart calling [method] on [channel]; a channel with no handler answers not implemented. */
    fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Answer {
        val answer = Answer()
        val handler = handlers[channel]
        if (handler == null) answer.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), answer)
        return answer
    }

    /**
     * The call is only recorded in sent, whereas Flutter delivers it to the Dart side.
     */
    fun send(channel: String, method: String, arguments: Any?) {
        sent.add(Sent(channel, method, arguments))
    }
}
