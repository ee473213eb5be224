/*
 * Pairs a store product id with the coin amount it grants.
 */
package com.calrito.crossworx.ui.gamescreen

data class PurchaseItem(val sku: String, val coins: Long)
