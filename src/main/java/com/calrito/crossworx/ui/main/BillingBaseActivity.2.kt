package com.calrito.crossworx.ui.main

import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.calrito.crossworx.BuildConfig
import com.calrito.crossworx.R
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import timber.log.Timber
import java.util.concurrent.TimeUnit

private const val FIREBASE_REFRESH_INTERVAL = 3600L

abstract class BillingBaseActivity : ListenerBaseActivity(), PurchasesUpdatedListener {

    protected lateinit var firebaseRemoteConfig: FirebaseRemoteConfig

    protected val akkucryptAdRemoteConfigParametersKey = "akkucrypt_ad_enable"
    protected val akkucryptMediationRemoteConfigParametersKey = "akkucrypt_mediation_enable"
    protected val hintsUnlimitedRemoteConfigParametersKey = "hints_unlimited_enable"

    private val monthlySubId = "monthly_subscription"
    private val yearlySubId = "yearly_subscription"

    private lateinit var billingClient: BillingClient

    private var skuDetailsMonthly: SkuDetails? = null
    private var skuDetailsEarly1: SkuDetails? = null
    private var skuDetailsEarly2: SkuDetails? = null

    protected abstract fun isSubscribed(): Boolean
    protected abstract fun setSubscriptionStatus(status: Boolean)

    private fun setupBillingClient() {
        billingClient = BillingClient
            .newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {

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
        val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        setSubscriptionStatus(
            result.responseCode == BillingClient.BillingResponseCode.OK &&
            result.purchasesList?.firstOrNull()?.isAcknowledged == true &&
            result.purchasesList?.firstOrNull()?.isAutoRenewing == true)
    }

    protected fun launchBillingFlow(sku: SkuDetails?) {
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

    override fun onStart() {
        super.onStart()
        setupBillingClient()
    }

    override fun onResume() {
        super.onResume()

        Firebase.remoteConfig.fetch(FIREBASE_REFRESH_INTERVAL).addOnSuccessListener { _ ->
            firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                if (task.isSuccessful && task.result == true) {
                    onFirebaseRemoteConfigUpdated()
                }
            }
        }

    }

    protected open fun onFirebaseRemoteConfigUpdated() {}

}
