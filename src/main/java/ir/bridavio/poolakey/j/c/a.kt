/*
 * Declares an internal contract whose five parameterized operations deliver their outcomes through
 * callback lambdas rather than return values; the remaining method, a, takes no arguments and
 * returns nothing.
 */
package ir.bridavio.poolakey.j.c

import ir.bridavio.poolakey.f_2
import ir.bridavio.poolakey.i_2
import ir.bridavio.poolakey.k.e_2
import ir.bridavio.poolakey.k.g_2

internal interface a {

    fun c(
        activity: f_2,
        payload: ir.bridavio.poolakey.p.a,
        purchaseRequest: i_2,
        responseCallback: (ir.bridavio.poolakey.k.f_2) -> Unit
    )

    fun b(
        subscribedProducts: ir.bridavio.poolakey.j.g.c,
        onPurchasesQueried: (e_2) -> Unit
    )

    fun d(
        consumeToken: String,
        responseCallback: (ir.bridavio.poolakey.k.c) -> Unit
    )

    fun e(
        subscriptionRequest: i_2,
        responseCallback: (g_2) -> Unit
    )

    fun f(
        historyRequest: ir.bridavio.poolakey.j.h.c,
        onHistoryQueried: (ir.bridavio.poolakey.k.a) -> Unit
    )

    fun a()
}
