package com.calrito.crossworx.ui.main

import android.app.AlertDialog as PlatformAlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.anjlab.android.iab.v3.SkuDetails
import com.calrito.crossworx.AppTest
import com.calrito.crossworx.texts
import com.calrito.crossworx.ui.gamescreen.ShopWindow
import com.calrito.crossworx.util.SharedPrefUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class ShopTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()

    private fun sku(id: String, title: String, price: String, type: String) = SkuDetails(JSONObject(mapOf(
        "productId" to id, "title" to title, "description" to "", "type" to type, "price" to price,
        "price_currency_code" to "EUR", "price_amount_micros" to 1_990_000)))

    @Test
    fun shopListsPacksAndTheSubscriptionAndHandsOnThePick() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var picked: SkuDetails? = null
        ShopWindow(activity, listOf(sku(ShopWindow.PURCHASE_MONTH_SUBSCRIPTION, "Monthly (Crossworx)", "€1.99", "subs"),
            sku(ShopWindow.PURCHASE_SMALL_PACK.sku, "Small pack (Crossworx)", "€0.99", "inapp"))).show { picked = it }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val adapter = dialog.listView.adapter
        assertEquals(listOf(mapOf("Title" to "Monthly", "Text" to "€1.99/month"), mapOf("Title" to "Small pack", "Text" to "€0.99")),
            (0 until adapter.count).map { adapter.getItem(it) })
        dialog.listView.performItemClick(null, 1, 1L)
        assertEquals(ShopWindow.PURCHASE_SMALL_PACK.sku, picked!!.productId)
    }

    @Test
    fun shopNeedsANetwork() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        activity.showShop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("A purchase needs a network connection." in texts(activity.window.decorView))
    }

    @Test
    fun anEndedPromotionSaysSoAndRestarts() {
        SharedPrefUtil.setPromotionActive(context, true)
        SharedPrefUtil.dismissMainOnboarding(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.isSubscribed())

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as PlatformAlertDialog
        assertEquals("The free promotion has ended.", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SharedPrefUtil.getPromotionActive(context))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
