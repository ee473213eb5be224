// Stand-in for anjlab's in-app billing library (com.anjlab.android.iab.v3), whose Play Store is not
// on this host. A billing service is not rebuilt: this store lists the app's products from the
// catalogue below and answers unpaid. Nothing is owned, so purchases and subscriptions end in
// onBillingError and consuming fails; only a test's own call to markBoughtByTest makes the store
// hand a product over. The licence key is passed through and never checked.
package com.anjlab.android.iab.v3

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient

class SkuDetails(val productId: String, val title: String, val priceText: String, val isSubscription: Boolean)

class PurchaseInfo(val productId: String)

class BillingProcessor(context: Context, licenseKey: String?, private val handler: IBillingHandler?) {

    interface IBillingHandler {
        fun onProductPurchased(productId: String, details: PurchaseInfo?)

        fun onPurchaseHistoryRestored()

        fun onBillingError(errorCode: Int, error: Throwable?)

        fun onBillingInitialized()
    }

    interface IPurchasesResponseListener {
        fun onPurchasesSuccess()

        fun onPurchasesError()
    }

    interface ISkuDetailsResponseListener {
        fun onSkuDetailsResponse(products: List<SkuDetails>?)

        fun onSkuDetailsError(error: String?)
    }

    private val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
    private val mainThread = Handler(Looper.getMainLooper())
    private val appName = context.applicationInfo.loadLabel(context.packageManager)
    private val catalogue = listOf(
        SkuDetails("com.calrito.software.small_pack", "Small pack ($appName)", "$0.99", false),
        SkuDetails("com.calrito.software.medium_pack", "Medium pack ($appName)", "$1.99", false),
        SkuDetails("com.calrito.software.large_pack", "Large pack ($appName)", "$3.49", false),
        SkuDetails("com.calrito.software.subscribe_1", "Monthly subscription ($appName)", "$2.99", true)
    )

    var isInitialized = false
        private set

    init {
        mainThread.post {
            isInitialized = true
            handler?.onPurchaseHistoryRestored()
            handler?.onBillingInitialized()
        }
    }

    fun release() {
        isInitialized = false
    }

    fun getSubscriptionListingDetailsAsync(productId: String, listener: ISkuDetailsResponseListener) =
        listing(listOf(productId), true, listener)

    fun getPurchaseListingDetailsAsync(productIds: ArrayList<String>, listener: ISkuDetailsResponseListener) =
        listing(productIds, false, listener)

    private fun listing(productIds: List<String>, subscriptions: Boolean, listener: ISkuDetailsResponseListener) {
        val products = productIds.mapNotNull { id ->
            catalogue.firstOrNull { it.productId == id && it.isSubscription == subscriptions }
        }
        mainThread.post { listener.onSkuDetailsResponse(products) }
    }

    /**
     * The activity is ignored and no purchase screen opens, unlike the library, which starts
     * Google Play's purchase flow from it.
     */
    fun purchase(activity: Activity, productId: String) = buy(productId)

    fun subscribe(activity: Activity, productId: String) = buy(productId)

    /** Hands over a product a test has paid for; anything else ends unpaid. */
    private fun buy(productId: String) = mainThread.post {
        if (productId in products(store, PAID)) {
            store.edit().putStringSet(PAID, products(store, PAID) - productId)
                .putStringSet(OWNED, owned() + productId).apply()
            handler?.onProductPurchased(productId, PurchaseInfo(productId))
        } else {
            handler?.onBillingError(BillingClient.BillingResponseCode.ERROR, IllegalStateException("Not paid"))
        }
    }

    /**
     * Always succeeds without asking Google Play, unlike the library.
     */
    fun loadOwnedPurchasesFromGoogleAsync(listener: IPurchasesResponseListener) =
        mainThread.post { listener.onPurchasesSuccess() }

    fun consumePurchaseAsync(productId: String, listener: IPurchasesResponseListener) = mainThread.post {
        if (productId in owned()) {
            store.edit().putStringSet(OWNED, owned() - productId).apply()
            listener.onPurchasesSuccess()
        } else {
            listener.onPurchasesError()
        }
    }

    fun listOwnedProducts(): List<String> = owned().filter { id -> catalogue.any { it.productId == id && !it.isSubscription } }

    fun isSubscribed(productId: String) = productId in owned()

    private fun owned() = products(store, OWNED)

    companion object {
        private const val STORE = "play_store_stand_in"
        private const val PAID = "paid"
        private const val OWNED = "owned"

        /** For tests only: the store takes [productId] as paid, and the next purchase of it goes through. */
        @JvmStatic
        fun markBoughtByTest(context: Context, productId: String) {
            val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            store.edit().putStringSet(PAID, products(store, PAID) + productId).apply()
        }

        private fun products(store: SharedPreferences, key: String): Set<String> = store.getStringSet(key, emptySet())!!
    }
}
