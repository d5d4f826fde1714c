/*
 * Holds one feature constant, whose Bundle key string d() exposes.
 */
package ir.bridavio.poolakey.j

enum class a(private val m: String) {

    CHECK_TRIAL_SUBSCRIPTION("INTENT_TRIAL_SUBSCRIPTION_SUPPORT");

    fun d(): String = m
}
