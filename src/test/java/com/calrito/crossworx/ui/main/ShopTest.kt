/*
 * Exercises the coin shop on the main screen with the BillingProcessor from the stubs, which lists
 * a fixed catalogue and refuses any purchase a test has not marked paid through markBoughtByTest.
 * Tests open the shop by tapping the coins badge, check the listed products and buy a pack. They
 * also cover the no-network message and the end of the free promotion. Credits are read back
 * through SharedPrefUtil, from a balance of 25.
 */
package com.calrito.crossworx.ui.main

import android.app.AlertDialog as PlatformAlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.anjlab.android.iab.v3.BillingProcessor
import com.calrito.crossworx.AppTest
import com.calrito.crossworx.R
import com.calrito.crossworx.texts
import com.calrito.crossworx.ui.gamescreen.ShopWindow
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.waitFor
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

    /** Taps the coins badge, as a user opens the shop, and waits for the store's answer. */
    private fun openShop(activity: MainActivity): AlertDialog {
        activity.findViewById<View>(R.id.activity_main_credits_container).performClick()
        // The dialog appears only after the store's listing callback, posted to the main looper,
        // has run.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun shopListsPacksAndTheSubscriptionAndAPickStaysUnpaid() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = openShop(activity)
        val adapter = dialog.listView.adapter
        // Titles lose the app-name suffix the catalogue gives them, and the subscription price
        // gains "/month"; the subscription comes first, then the packs from large to small.
        assertEquals(listOf("Monthly subscription" to "$2.99/month", "Large pack" to "$3.49", "Medium pack" to "$1.99",
            "Small pack" to "$0.99"),
            (0 until adapter.count).map { (adapter.getItem(it) as Map<*, *>).let { item -> item["Title"] to item["Text"] } })

        // Position 3 is the small pack. Nothing was paid, so the store posts onBillingError,
        // idling runs it, and the 25 coins stay untouched.
        dialog.listView.performItemClick(null, 3, 3L)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(25L, SharedPrefUtil.readCredits(activity))
    }

    @Test
    fun aPaidPackIsConsumedIntoCoins() {
        // Marks the medium pack paid before the activity exists, so its next purchase goes
        // through.
        BillingProcessor.markBoughtByTest(context, ShopWindow.PURCHASE_MEDIUM_PACK.sku)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openShop(activity).listView.performItemClick(null, 2, 2L)
        // Idling runs the posted purchase and then the posted consume callback.
        shadowOf(Looper.getMainLooper()).idle()
        // 75 is the 25 at the start plus 50 from the medium pack.
        assertEquals(75L, SharedPrefUtil.readCredits(activity))
    }

    @Test
    fun shopNeedsANetwork() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // The connectivity service then reports no active network.
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        activity.showShop()
        shadowOf(Looper.getMainLooper()).idle()
        // The message is looked for among all texts in the activity's window.
        assertTrue("A purchase needs a network connection." in texts(activity.window.decorView))
    }

    @Test
    fun anEndedPromotionSaysSoAndRestarts() {
        SharedPrefUtil.setPromotionActive(context, true)
        SharedPrefUtil.dismissMainOnboarding(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the promotion flag set, the activity counts as subscribed.
        assertTrue(activity.isSubscribed())

        // The promotion notice is a platform AlertDialog, not the appcompat kind openShop returns.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as PlatformAlertDialog
        assertEquals("The free promotion has ended.", shadowOf(dialog).message.toString())
        // Confirming clears the flag and restarts MainActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SharedPrefUtil.getPromotionActive(context))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
