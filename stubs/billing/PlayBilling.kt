/*
 * Stand-in for Google Play Billing, which cannot be had here. There is no store behind it: a
 * purchase query answers unpaid and a purchase flow ends unpaid. Only a test's own call to
 * setPurchasedForTest makes it answer paid.
 */
package billing

import android.app.Activity
import android.os.Handler
import android.os.Looper

object PlayBilling {
    private var purchased = false

    fun setPurchasedForTest(paid: Boolean) {
        purchased = paid
    }

    /**
     * Answers on the main thread, as the store's client does: whether the product is owned, and
     * whether a purchase of it is pending.
     */
    fun queryPurchases(onResult: (purchased: Boolean, pending: Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post { onResult(purchased, false) }
    }

    fun launchPurchaseFlow(activity: Activity, productId: String, onResult: (purchased: Boolean, pending: Boolean) -> Unit) {
        queryPurchases(onResult)
    }
}
