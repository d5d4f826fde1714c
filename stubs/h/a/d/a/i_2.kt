// Stand-in for the Flutter method call (not served on a registry): the method name and its
// arguments by key.
package h.a.d.a

class i_2(@JvmField val a: String, private val arguments: Map<String, Any?>) {

    @Suppress("UNCHECKED_CAST")
    fun <T> a(key: String): T? = arguments[key] as T?
}
