/*
 * Shows a store dialog with one row for each given SkuDetails. Each row shows the title without
 * its trailing parenthesised part and the price. Subscriptions get a per-month suffix. Tapping a
 * row passes that SkuDetails to the caller's callback. The companion holds the subscription id and
 * the three coin packs.
 */
package com.calrito.crossworx.ui.gamescreen

import android.widget.SimpleAdapter
import androidx.appcompat.app.AlertDialog
import com.anjlab.android.iab.v3.SkuDetails
import com.calrito.crossworx.R
import com.calrito.crossworx.ui.main.BillingBaseActivity

class ShopWindow(private val activity: BillingBaseActivity, private val skuDetailsList: List<SkuDetails>) {

    companion object {
        const val PURCHASE_MONTH_SUBSCRIPTION = "com.calrito.software.subscribe_1"

        val PURCHASE_SMALL_PACK = PurchaseItem("com.calrito.software.small_pack", 20)
        val PURCHASE_MEDIUM_PACK = PurchaseItem("com.calrito.software.medium_pack", 50)
        val PURCHASE_LARGE_PACK = PurchaseItem("com.calrito.software.large_pack", 100)

        /**
         * Pack ids run from largest to smallest. The subscription id is not in this list.
         */
        val SKU_ALL_PURCHASES = listOf(
            PURCHASE_LARGE_PACK.sku,
            PURCHASE_MEDIUM_PACK.sku,
            PURCHASE_SMALL_PACK.sku
        )
    }

    fun show(purchaseItem: (SkuDetails) -> Unit) {

        val fromList = ArrayList<MutableMap<String, String>>()

        for (skuDetails in skuDetailsList) {

            // The keys "Title" and "Text" must match the from-array given to SimpleAdapter below.
            val map = HashMap<String, String>(2)
            val title = removeAppName(skuDetails)
            map["Title"] = title
            map["Text"] = when {
                // With a priceText of "$1.99", the row reads "$1.99/" followed by the month
                // resource string.
                skuDetails.isSubscription -> {
                    "${skuDetails.priceText}/${activity.getString(R.string.month)}"
                }
                else -> {
                    skuDetails.priceText
                }
            }

            fromList.add(map)
        }

        val adapter = SimpleAdapter(
            activity,
            fromList,
            R.layout.item_simple_list_item,
            arrayOf("Title", "Text"), intArrayOf(R.id.item_simple_list_item_title, R.id.item_simple_list_item_text))

        val builder = AlertDialog.Builder(activity)
        builder.setIcon(R.drawable.ic_baseline_shopping_cart_24)
        builder.setTitle(R.string.get_more_credits)
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss()  }
        // Rows were built in the same order as skuDetailsList, so the tapped index maps straight
        // back to its SkuDetails.
        builder.setAdapter(adapter) { _, which ->
            purchaseItem(skuDetailsList[which])
        }

        builder.show()
    }

    /**
     * The cut starts at the last '(', so "100 Coins (Game)" becomes "100 Coins" and "Pack (x) (y)"
     * becomes "Pack (x)". A title with no '(' is returned unchanged.
     */
    private fun removeAppName(sku: SkuDetails): String = when {
            sku.title.contains('(') -> {
                sku.title.removeRange(
                    sku.title.lastIndexOf('('), sku.title.count()
                ).toString().trim()
            }
            else -> {
                sku.title
            }
        }
}
