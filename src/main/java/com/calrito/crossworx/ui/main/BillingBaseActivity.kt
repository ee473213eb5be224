/*
 * Base activity that ties two billing libraries and Firebase Remote Config together for its
 * subclasses. A BillingProcessor, built in onCreate, runs the shop dialog, consumes one-time
 * credit packs and checks one subscription id. A Play BillingClient, rebuilt in every onStart,
 * loads monthly and yearly subscription details, launches subscription flows and acknowledges
 * purchases. Remote Config supplies the crossword cache duration and a subscription promotion. It
 * is fetched in onStart, again in onBillingInitialized, and once more in onResume, which calls the
 * onFirebaseRemoteConfigUpdated hook. isSubscribed combines the processor's check, the
 * BillingClient flag and the stored promotion flag, so any one of them grants subscriber status.
 */
package com.calrito.crossworx.ui.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails as PlaySkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.PurchaseInfo
import com.anjlab.android.iab.v3.SkuDetails
import com.calrito.crossworx.BuildConfig
import com.calrito.crossworx.R
import com.calrito.crossworx.ui.gamescreen.ShopWindow
import com.calrito.crossworx.util.LanguageMediator
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.util.isDeviceOnline
import com.calrito.crossworx.util.sendAnalyticsOnShopShown
import com.calrito.crossworx.util.sendAnalyticsOnVoucher
import com.calrito.crossworx.util.showSnackbar
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Seconds passed to fetch in onResume: 3600 seconds is one hour, the same as the non-debug minimum
 * interval set in setupFirebaseRemoteConfig.
 */
private const val FIREBASE_REFRESH_INTERVAL = 3600L

open class BillingBaseActivity: AppCompatActivity(), BillingProcessor.IBillingHandler, PurchasesUpdatedListener {

    /**
     * Assigned in onCreate. showShop, isSubscribed and checkSubscriptionPromoDialog read it, so
     * calling them before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var billing: BillingProcessor

    /**
     * Firebase.remoteConfig returns the default app's singleton, so this field and
     * firebaseRemoteConfig refer to the same instance.
     */
    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig

    /**
     * Read by other code. It stays 60 until a successful fetchAndActivate writes the remote value;
     * the private setter limits writes to fetchRemoteConfig.
     */
    var crosswordCacheMinutes = 60
        private set

    /** Called when the activity is first created */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // set update frequency in seconds
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            minimumFetchIntervalInSeconds = 3600
        })
        // Passing this as the handler routes onBillingInitialized, onProductPurchased,
        // onPurchaseHistoryRestored and onBillingError to this class.
        billing = BillingProcessor(this, getString(R.string.app_license), this)
        setupFirebaseRemoteConfig()

        // When no language has been saved, the device locale stays in effect.
        val language = SharedPrefUtil.getSelectedLanguage(this)
        if(language != null) {
            LanguageMediator.setLocale(this, language)
        }
    }

    /**
     * Only the success path changes state, so a failed fetch keeps the previous cache minutes. The
     * Boolean saying whether new values were activated is ignored, so the promo check runs after
     * every successful fetch.
     */
    fun fetchRemoteConfig() {
        remoteConfig.fetchAndActivate().addOnSuccessListener(object: OnSuccessListener<Boolean> {
            override fun onSuccess(b: Boolean) {
                // Crossword cache duration in minutes
                crosswordCacheMinutes = remoteConfig.getLong("crossword_cache_minutes").toInt()

                // Subscription promotion
                val promoActive = remoteConfig.getBoolean("promotion_subscription_active")
                val promoTitle = remoteConfig.getString("promotion_subscription_title")
                val promoText = remoteConfig.getString("promotion_subscription_text")
                // The callback can arrive after the activity has finished, and showing an
                // AlertDialog on a finishing or destroyed activity can throw, so the check skips
                // the dialog then.
                if(!this@BillingBaseActivity.isFinishing && !this@BillingBaseActivity.isDestroyed) {
                    checkSubscriptionPromoDialog(promoActive, promoTitle, promoText)
                }
            }
        })
    }

    /** Called when the activity is starting */
    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, so each time a new BillingClient is
        // built and connected, replacing the previous reference.
        fetchRemoteConfig()
        setupBillingClient()
    }

    /** Called before the activity is destroyed */
    override fun onDestroy() {
        // clean handles
        if (billing.isInitialized) {
            billing.release()
        }
        super.onDestroy()
    }

    /** Display the shop dialog */
    fun showShop() {
        // Being offline gives the user a snackbar; an uninitialized processor returns with no
        // message.
        if(!isDeviceOnline()) {
            showSnackbar(R.string.no_network_for_purchase)
            return
        }
        if (!billing.isInitialized) {
            return
        }

        // Get both subscription and purchase listing as a Single
        val singleSubscription = Single.create<List<SkuDetails>> { emitter ->
            billing.getSubscriptionListingDetailsAsync(ShopWindow.PURCHASE_MONTH_SUBSCRIPTION, object: BillingProcessor.ISkuDetailsResponseListener {
                override fun onSkuDetailsResponse(products: List<SkuDetails>?) {
                    emitter.onSuccess(products ?: listOf())
                }
                override fun onSkuDetailsError(error: String?) {
                    emitter.onError(Exception(error))
                }
            })
        }
        val singlePurchases = Single.create<List<SkuDetails>> { emitter ->
            billing.getPurchaseListingDetailsAsync(ArrayList(ShopWindow.SKU_ALL_PURCHASES), object :
                BillingProcessor.ISkuDetailsResponseListener {
                override fun onSkuDetailsResponse(products: List<SkuDetails>?) {
                    emitter.onSuccess(products ?: listOf())
                }
                override fun onSkuDetailsError(error: String?) {
                    emitter.onError(Exception(error))
                }
            })
        }

        // Merge both together
        val combinedRequest = Single.zip(singleSubscription, singlePurchases, BiFunction { subscriptions: List<SkuDetails>, packs: List<SkuDetails> ->
            subscriptions + packs
        })
        // subscribeOn applies to the create blocks that start the async lookups. Results are
        // delivered on the main thread because the snackbar and ShopWindow touch the UI.
        combinedRequest.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object: SingleObserver<List<SkuDetails>> {
            override fun onSuccess(purchasesList: List<SkuDetails>) {
                // Reached when both lookups returned nothing.
                if (purchasesList.isEmpty()) {
                    this@BillingBaseActivity.showSnackbar(R.string.no_products)
                } else {
                    this@BillingBaseActivity.sendAnalyticsOnShopShown()
                    // The item the user picks is routed by its isSubscription flag; the result of
                    // the purchase arrives later in onProductPurchased.
                    ShopWindow(this@BillingBaseActivity, purchasesList).show {
                        if(it.isSubscription) {
                            billing.subscribe(this@BillingBaseActivity, it.productId)
                        } else {
                            billing.purchase(this@BillingBaseActivity, it.productId)
                        }
                    }
                }
            }
            override fun onSubscribe(d: Disposable) {
            }
            override fun onError(e: Throwable) {
                this@BillingBaseActivity.showSnackbar(R.string.no_products)
            }
        })
    }


    // BillingProcessor.IBillingHandler implementation

    /** Called when BillingProcessor was initialized and it's ready to purchase  */
    override fun onBillingInitialized() {
        // Look for any unconsumed purchases
        billing.loadOwnedPurchasesFromGoogleAsync(object : BillingProcessor.IPurchasesResponseListener {
            // Runs once owned purchases are loaded. It tries to consume each of the three packs.
            // Each successful consume adds that pack's coins, logs the voucher and restarts
            // MainActivity. The three calls are independent, so several consumed packs each
            // trigger their own restart.
            override fun onPurchasesSuccess() {
                billing.consumePurchaseAsync(ShopWindow.PURCHASE_LARGE_PACK.sku, object : BillingProcessor.IPurchasesResponseListener {
                    override fun onPurchasesSuccess() {
                        SharedPrefUtil.addCredits(this@BillingBaseActivity, ShopWindow.PURCHASE_LARGE_PACK.coins)
                        this@BillingBaseActivity.sendAnalyticsOnVoucher(ShopWindow.PURCHASE_LARGE_PACK.sku)
                        MainActivity.restart(this@BillingBaseActivity)
                    }
                    override fun onPurchasesError() {
                    }
                })
                billing.consumePurchaseAsync(ShopWindow.PURCHASE_MEDIUM_PACK.sku, object : BillingProcessor.IPurchasesResponseListener {
                    override fun onPurchasesSuccess() {
                        SharedPrefUtil.addCredits(this@BillingBaseActivity, ShopWindow.PURCHASE_MEDIUM_PACK.coins)
                        this@BillingBaseActivity.sendAnalyticsOnVoucher(ShopWindow.PURCHASE_MEDIUM_PACK.sku)
                        MainActivity.restart(this@BillingBaseActivity)
                    }
                    override fun onPurchasesError() {
                    }
                })
                billing.consumePurchaseAsync(ShopWindow.PURCHASE_SMALL_PACK.sku, object : BillingProcessor.IPurchasesResponseListener {
                    override fun onPurchasesSuccess() {
                        SharedPrefUtil.addCredits(this@BillingBaseActivity, ShopWindow.PURCHASE_SMALL_PACK.coins)
                        this@BillingBaseActivity.sendAnalyticsOnVoucher(ShopWindow.PURCHASE_SMALL_PACK.sku)
                        MainActivity.restart(this@BillingBaseActivity)
                    }
                    override fun onPurchasesError() {
                    }
                })
            }
            override fun onPurchasesError() {
            }
        })
        // Fetches again now that the processor is ready, so checkSubscriptionPromoDialog runs with
        // the processor's subscription state.
        fetchRemoteConfig()
    }

    /**
     * Called when requested PRODUCT ID was successfully charged and the transaction was completed.
     */
    override fun onProductPurchased(productId: String, details: PurchaseInfo?) {
        // The hard-coded subscription id shows a thank-you dialog, and dismissing it in any way
        // restarts MainActivity. Every other id is handled as a consumable pack.
        if (productId == "com.calrito.software.subscribe_1") {
            AlertDialog.Builder(this).setTitle(R.string.thank_you_title).setMessage(R.string.thank_you_text)
                .setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(di: DialogInterface?) {
                        MainActivity.restart(this@BillingBaseActivity)
                    }
                })
                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { di, which -> di.dismiss() }).show()
        } else {
            // Consume immediately and add the pack's credits
            billing.consumePurchaseAsync(productId, object : BillingProcessor.IPurchasesResponseListener {
                override fun onPurchasesSuccess() {
                    when (productId) {
                        ShopWindow.PURCHASE_LARGE_PACK.sku -> {
                            SharedPrefUtil.addCredits(this@BillingBaseActivity, ShopWindow.PURCHASE_LARGE_PACK.coins)
                        }
                        ShopWindow.PURCHASE_MEDIUM_PACK.sku -> {
                            SharedPrefUtil.addCredits(this@BillingBaseActivity, ShopWindow.PURCHASE_MEDIUM_PACK.coins)
                        }
                        ShopWindow.PURCHASE_SMALL_PACK.sku -> {
                            SharedPrefUtil.addCredits(this@BillingBaseActivity, ShopWindow.PURCHASE_SMALL_PACK.coins)
                        }
                    }
                }
                override fun onPurchasesError() {
                }
            })
        }
    }

    /**
     * Called when purchase history was restored and the list of all owned PRODUCT ID's was loaded from Google Play.
     * Each owned product is handled as if it had just been purchased.
     */
    override fun onPurchaseHistoryRestored() {
        // Details are passed as null, and onProductPurchased does not read them. So each owned id
        // repeats the purchase handling: the thank-you dialog for the subscription,
        // consume-and-credit for packs.
        val owned = billing.listOwnedProducts()
        for (productId in owned) {
            onProductPurchased(productId, null)
        }
    }


    /**
     * Called when some error occurred.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {
    }


    fun isSubscribed(): Boolean {
        // The three sources are ORed, so an active stored promotion alone counts as subscribed, as
        // does the Play client flag set by queryForActiveSubscriptions or onPurchasesUpdated.
        return billing.isSubscribed("com.calrito.software.subscribe_1") || subscriptionStatus || SharedPrefUtil.getPromotionActive(this)
    }

    private fun checkSubscriptionPromoDialog(promoActive: Boolean, promoTitle: String, promoText: String) {
        val subscribed = billing.isSubscribed("com.calrito.software.subscribe_1")
        // No promo dialog is shown while main onboarding is pending or when the processor already
        // reports the subscription.
        if(SharedPrefUtil.showMainOnboarding(this) || subscribed)
            return

        // Dismissing the dialog stores the new promotion flag and restarts MainActivity, so the UI
        // rereads isSubscribed with the updated flag.
        fun showPromoDialog(title: String, text: String, active: Boolean) {
            AlertDialog.Builder(this).setTitle(title).setMessage(text)
                    .setOnDismissListener(object : DialogInterface.OnDismissListener {
                        override fun onDismiss(di: DialogInterface?) {
                            SharedPrefUtil.setPromotionActive(this@BillingBaseActivity, active)
                            MainActivity.restart(this@BillingBaseActivity)
                        }
                    })
                    .setPositiveButton(android.R.string.ok,
                            DialogInterface.OnClickListener { di, which -> di.dismiss() })
                    .show()
        }

        // A dialog appears only on a change: stored false with remote true starts the promotion,
        // stored true with remote false ends it. Unchanged states show nothing, so repeated
        // fetches do not repeat the dialog. '#' in the remote text becomes a line break.
        if(!SharedPrefUtil.getPromotionActive(this) && promoActive) {
            // Starting promotion
            showPromoDialog(promoTitle, promoText.replace("#", "\n"), true)
        } else if(SharedPrefUtil.getPromotionActive(this) && !promoActive) {
            // Ending promotion
            val title = getString(R.string.promo_over_title)
            val text = getString(R.string.promo_over_text)
            showPromoDialog(title, text, false)
        }
    }

    /**
     * Assigned in setupFirebaseRemoteConfig from onCreate and used by onResume.
     */
    protected lateinit var firebaseRemoteConfig: FirebaseRemoteConfig

    /**
     * Parameter names for subclasses to read from firebaseRemoteConfig. Until a fetch activates
     * remote values, the values from remote_config_defaults apply.
     */
    protected val akkucryptAdRemoteConfigParametersKey = "akkucrypt_ad_enable"
    protected val akkucryptMediationRemoteConfigParametersKey = "akkucrypt_mediation_enable"
    protected val hintsUnlimitedRemoteConfigParametersKey = "hints_unlimited_enable"

    /**
     * Ids requested in querySkuDetails: the monthly product fills skuDetailsMonthly and the yearly
     * product fills skuDetailsEarly1.
     */
    private val monthlySubId = "monthly_subscription"
    private val yearlySubId = "yearly_subscription"

    private lateinit var billingClient: BillingClient

    /**
     * Null until querySkuDetails returns, and the launch methods do nothing while their field is
     * null.
     */
    private var skuDetailsMonthly: PlaySkuDetails? = null
    private var skuDetailsEarly1: PlaySkuDetails? = null
    private var skuDetailsEarly2: PlaySkuDetails? = null

    /**
     * Written by queryForActiveSubscriptions and onPurchasesUpdated, and ORed into isSubscribed.
     */
    private var subscriptionStatus = false

    /** Feeds isSubscribed() from what the Play billing client reports. */
    protected fun setSubscriptionStatus(status: Boolean) {
        subscriptionStatus = status
    }

    private fun setupBillingClient() {
        // With pending purchases enabled, a purchase may report a PENDING state, which
        // onPurchasesUpdated skips.
        billingClient = BillingClient
            .newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {

            // Queries run only on an OK result; any other code leaves the status and details
            // unchanged. A disconnect is not retried here; the next onStart reconnects.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    queryForActiveSubscriptions()
                    querySkuDetails()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    protected fun queryForActiveSubscriptions() {
        // Status becomes true only if the response is OK and the first listed purchase is both
        // acknowledged and auto-renewing. Later purchases are ignored, so an acknowledged but
        // cancelled subscription gives false.
        val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        setSubscriptionStatus(
            result.responseCode == BillingClient.BillingResponseCode.OK &&
            result.purchasesList?.firstOrNull()?.isAcknowledged == true &&
            result.purchasesList?.firstOrNull()?.isAutoRenewing == true)
    }

    /**
     * A null sku does nothing. A result other than OK is shown as a long toast with the library's
     * debug message.
     */
    protected fun launchBillingFlow(sku: PlaySkuDetails?) {
        if (sku != null) {
            val billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(sku)
                .build()
            val billingResult = billingClient.launchBillingFlow(this, billingFlowParams)
            if (billingResult.responseCode !=  BillingClient.BillingResponseCode.OK) {
                Toast.makeText(this, billingResult.debugMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Does nothing if any source already reports a subscription or the details have not loaded
     * yet.
     */
    protected fun launchMonthlySubscription() {
        if (isSubscribed() || skuDetailsMonthly == null) {
            return
        }
        launchBillingFlow(skuDetailsMonthly)
    }

    protected fun launchEarly1Subscription() {
        if (isSubscribed() || skuDetailsEarly1 == null) {
            return
        }
        launchBillingFlow(skuDetailsEarly1)
    }

    protected fun launchEarly2Subscription() {
        if (isSubscribed() || skuDetailsEarly2 == null) {
            return
        }
        launchBillingFlow(skuDetailsEarly2)
    }

    /**
     * Declared final, so subclasses cannot override it. Any PURCHASED entry marks the user
     * subscribed. Each purchased, unacknowledged purchase is then acknowledged, because Play
     * refunds purchases left unacknowledged for three days. Pending and already acknowledged
     * purchases are skipped, and the acknowledge result is ignored.
     */
    final override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        if (purchases != null && billingResult != null 
            && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                setSubscriptionStatus(true)
            }
            for (purchase in purchases) {
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged) {
                    continue
                }
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                billingClient.acknowledgePurchase(params.build()) { }
            }
        }
    }

    private fun querySkuDetails() {

        val skuList = listOf(monthlySubId, yearlySubId)

        val params = SkuDetailsParams
            .newBuilder()
            .setType(BillingClient.SkuType.SUBS)
            .setSkusList(skuList)
            .build()

        // The response code is ignored and a null list is treated as empty. Skus other than the
        // two requested ids are ignored, and debug builds log trial and intro periods.
        billingClient.querySkuDetailsAsync(params) { _, skuDetailsList ->
            for (skuDetails in skuDetailsList ?: arrayListOf()) {
                if (BuildConfig.DEBUG) {
                    Timber.d("sku: ${skuDetails.sku}, discount: " +
                            "${skuDetails.freeTrialPeriod} / ${skuDetails.introductoryPricePeriod}")
                }
                when (skuDetails.sku) {
                    monthlySubId -> skuDetailsMonthly = skuDetails
                    yearlySubId -> skuDetailsEarly1 = skuDetails
                }
            }
        }

    }

    /**
     * A zero interval in debug builds lets every fetch reach the server; release builds wait at
     * least one hour. Defaults come from the XML resource.
     */
    protected fun setupFirebaseRemoteConfig() {

        firebaseRemoteConfig = Firebase.remoteConfig
        firebaseRemoteConfig.setConfigSettingsAsync(
            remoteConfigSettings {
                minimumFetchIntervalInSeconds =
                    if (BuildConfig.DEBUG) 0L else TimeUnit.HOURS.toSeconds(1)
            }
        )
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

    }


    override fun onResume() {
        super.onResume()

        // Fetches with a one-hour cache and then runs fetchAndActivate. The hook fires only when
        // that task succeeds with true, meaning newly fetched values were activated.
        Firebase.remoteConfig.fetch(FIREBASE_REFRESH_INTERVAL).addOnSuccessListener { _ ->
            firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                if (task.isSuccessful && task.result == true) {
                    onFirebaseRemoteConfigUpdated()
                }
            }
        }

    }

    /**
     * Empty by default; subclasses override it to react to newly activated values.
     */
    protected open fun onFirebaseRemoteConfigUpdated() {}
}
