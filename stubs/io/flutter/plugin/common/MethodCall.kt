// Stand-in for the Flutter method call (not served on a registry): the method name and its
// arguments by key.
package io.flutter.plugin.common

/**
 * Takes only a map here, while Flutter's MethodCall also reads keys from a JSONObject argument.
 */
class MethodCall(@JvmField val method: String, private val arguments: Map<String, Any?>) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
