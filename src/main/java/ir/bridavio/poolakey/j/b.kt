/*
 * Reads a feature's boolean from a Bundle by its key, giving false for a null bundle or a missing
 * key.
 */
package ir.bridavio.poolakey.j

import android.os.Bundle

object b {

    fun a(bundle: Bundle?, feature: a): Boolean {
        return bundle?.getBoolean(feature.d(), false) ?: false
    }

}
