/*
 * Reports app events to Firebase Analytics through extension functions on Context, so any Activity
 * or other Context can log with one call. Each function gets the FirebaseAnalytics instance for
 * its receiver, fills a new Bundle with fixed or caller-given parameters, and logs one event.
 * Opening or finishing a crossword logs two events. Coin spending uses the standard
 * spend-virtual-currency event, while other actions use custom snake_case event names, several
 * with an empty Bundle. No state is kept between calls, so the functions can be called in any
 * order.
 */
package com.calrito.crossworx.util

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale

/**
 * Logs a letter-hint purchase as a coin spend. VALUE and PRICE are both fixed at 1 and take no
 * input from the caller.
 */
fun Context.sendAnalyticsOnSpendCoinLetter() {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "buy letter")
    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "hint")
    params.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "coin")
    params.putInt(FirebaseAnalytics.Param.VALUE, 1)
    params.putInt(FirebaseAnalytics.Param.PRICE, 1)
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, params)
}

/**
 * Has the same shape as the letter spend and differs only in ITEM_NAME, which is what lets the two
 * hints be told apart in analytics.
 */
fun Context.sendAnalyticsOnSpendCoinReveal() {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "reveal wrong")
    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "hint")
    params.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "coin")
    params.putInt(FirebaseAnalytics.Param.VALUE, 1)
    params.putInt(FirebaseAnalytics.Param.PRICE, 1)
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, params)
}

/**
 * Logs the easy-word hint spend, again with VALUE and PRICE fixed at 1.
 */
fun Context.sendAnalyticsOnSpendCoinEasyWord() {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "buy easy word")
    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "hint")
    params.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "coin")
    params.putInt(FirebaseAnalytics.Param.VALUE, 1)
    params.putInt(FirebaseAnalytics.Param.PRICE, 1)
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, params)
}

/**
 * Logs a crossword purchase. The id, category and cost come from the caller, with cost going into
 * PRICE, while VALUE stays 1. For example, a purchase for 5 coins reports PRICE 5 and VALUE 1.
 */
fun Context.sendAnalyticsOnSpendCoinCrossword(id: String, category: String, cost: Int) {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    params.putString(FirebaseAnalytics.Param.ITEM_ID, id)
    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "crossword")
    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
    params.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "coin")
    params.putInt(FirebaseAnalytics.Param.VALUE, 1)
    params.putInt(FirebaseAnalytics.Param.PRICE, cost)
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, params)
}

/**
 * Records a blocked purchase under a custom event, with intended placed in CONTENT to say what the
 * user tried to get.
 */
fun Context.sendAnalyticsOnNotEnoughCoins(intended: String) {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "no coins")
    params.putString(FirebaseAnalytics.Param.CONTENT, intended)
    mFirebaseAnalytics.logEvent("not_enough_coins", params)
}

/**
 * Logs with an empty Bundle, so the event name alone carries the meaning.
 */
fun Context.sendAnalyticsOnMainScreen() {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    mFirebaseAnalytics.logEvent("open_main_screen", params)
}

fun Context.sendAnalyticsOnDeviceOffline() {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    mFirebaseAnalytics.logEvent("device_offline", params)
}

/**
 * Logs two events: open_crossword with name and type as parameters, then a parameterless event
 * whose name embeds type.
 */
fun Context.sendAnalyticsOnOpenCrossword(type: String, name: String) {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val paramsCategory = Bundle()
    paramsCategory.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
    paramsCategory.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, type)
    mFirebaseAnalytics.logEvent("open_crossword", paramsCategory)

    // Lowercasing with Locale.ENGLISH keeps the event name independent of the device language. For
    // example, type "Cryptic" gives open_crossword_category_cryptic, even on a device whose own
    // locale lowercases some letters differently.
    val eventName = "open_crossword_category_" + type.lowercase(Locale.ENGLISH)
    val paramsId = Bundle()
    mFirebaseAnalytics.logEvent(eventName, paramsId)
}

/**
 * Unlike the non-subscriber open event, this logs a single event and no per-category event.
 */
fun Context.sendAnalyticsOnSubscriberOpenCrossword(type: String, name: String) {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val paramsCategory = Bundle()
    paramsCategory.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
    paramsCategory.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, type)
    mFirebaseAnalytics.logEvent("subscriber_open_crossword", paramsCategory)
}

/**
 * Mirrors the open pair: finish_crossword with parameters, then finish_crossword_category_
 * followed by the lowercased type.
 */
fun Context.sendAnalyticsOnFinishCrossword(type: String, name: String) {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val paramsCategory = Bundle()
    paramsCategory.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
    paramsCategory.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, type)
    mFirebaseAnalytics.logEvent("finish_crossword", paramsCategory)

    val eventName = "finish_crossword_category_" + type.lowercase(Locale.ENGLISH)
    val paramsId = Bundle()
    mFirebaseAnalytics.logEvent(eventName, paramsId)
}

/**
 * A connection success and a connection failure are logged as separate parameterless events rather
 * than as one event with a result parameter.
 */
fun Context.sendAnalyticsOnConnectToGoogle() {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    mFirebaseAnalytics.logEvent("play_games_ok_connected", params)
}

fun Context.sendAnalyticsOnNotConnectToGoogle() {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    mFirebaseAnalytics.logEvent("play_games_not_connected", params)
}

/**
 * The user's choice is stored under the custom key dialog_choice rather than under a Firebase
 * standard parameter.
 */
fun Context.sendAnalyticsOnNotConnectToGoogleErrorDialog(choice: String) {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    params.putString("dialog_choice", choice)
    mFirebaseAnalytics.logEvent("play_games_reminder_dialog", params)
}

fun Context.sendAnalyticsFeedbackShown() {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    mFirebaseAnalytics.logEvent("rating_feedback_shown", params)
}

fun Context.sendAnalyticsOnAchievementsShown() {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    mFirebaseAnalytics.logEvent("achievements_shown", params)
}

fun Context.sendAnalyticsOnShopShown() {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    mFirebaseAnalytics.logEvent("shop_shown", params)
}

fun Context.sendAnalyticsOnVoucher(type: String) {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    params.putString(FirebaseAnalytics.Param.ITEM_NAME, type)
    mFirebaseAnalytics.logEvent("voucher_claimed", params)
}

fun Context.sendAnalyticsOnLeaderboardShown() {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    mFirebaseAnalytics.logEvent("leaderboard_shown", params)
}

/**
 * Only the fact that the language changed is logged; the new language is not attached.
 */
fun Context.sendAnalyticsOnLanguageChanged() {
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

    val params = Bundle()
    mFirebaseAnalytics.logEvent("language_changed", params)
}
