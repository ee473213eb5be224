/*
 * Shows crossword covers in a RecyclerView with progress, completion, lock and price, and decides
 * what a tap on a cover does. addItems joins each CrosswordContainer with its SavedSnapshot by id
 * into AdapterItem rows held in values, and both binding and clicks read that list. A tap opens an
 * owned or free puzzle directly, or marks it purchased in the progress Paper book under the
 * language-dependent progress filename first, charging credits to non-subscribers. The purchase
 * flag inside an AdapterItem is copied when addItems runs, so rows reflect a new purchase only
 * after addItems is called again.
 */
package com.calrito.crossworx.ui.main.list

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.calrito.crossworx.R
import com.calrito.crossworx.data.CrosswordContainer
import com.calrito.crossworx.playgames.SavedSnapshot
import com.calrito.crossworx.ui.gamescreen.CrosswordActivity
import com.calrito.crossworx.ui.main.MainActivity
import com.calrito.crossworx.util.DatabaseType
import com.calrito.crossworx.util.LanguageMediator
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.util.sendAnalyticsOnNotEnoughCoins
import com.calrito.crossworx.util.sendAnalyticsOnSpendCoinCrossword
import com.calrito.crossworx.util.sendAnalyticsOnSubscriberOpenCrossword
import io.paperdb.Paper
import java.util.HashMap
import org.gallalia.ararat.view.CrosswordView

class CrosswordAdapter(private val activity: MainActivity) : RecyclerView.Adapter<CrosswordAdapter.CrosswordViewHolder>() {

    /**
     * Replaced as a whole by clear and addItems and never changed in place; the order is the order
     * of the list given to addItems.
     */
    private var values: List<AdapterItem> = emptyList()

    inner class CrosswordViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val crosswordView: CrosswordView   = view.findViewById(R.id.item_crossword_cover)
        val title:         TextView         = view.findViewById(R.id.item_crossword_name)
        val info:          TextView         = view.findViewById(R.id.item_crossword_info)
        val price:         TextView         = view.findViewById(R.id.item_crossword_coins_info)
        val complete:      ImageView        = view.findViewById(R.id.item_crossword_complete)
        val locked:        ImageView        = view.findViewById(R.id.item_crossword_purchase)

        override fun onClick(v: View) {
            // adapterPosition is -1 while a layout is pending or the row was removed, and it can
            // be past the end after the list shrank, so a stale click is ignored.
            if (adapterPosition >= values.size || adapterPosition < 0) return
            val item = values[adapterPosition]

            // Passing the saved state lets CrosswordActivity resume a started puzzle; null means a
            // fresh start.
            val startGame: () -> Unit = {
                CrosswordActivity.startActivity(
                    activity,
                    item.crosswordContainer,
                    item.snapshot?.crosswordState
                )
            }

            // The same key is read and written by both unlocking branches, so a purchase lands in
            // the store the progress list is loaded from.
            val databaseFilename = LanguageMediator.getDatabaseFilename(activity.applicationContext, DatabaseType.PROGRESS)
            // Branch order matters: owned and free puzzles are caught before the subscription
            // check, so a subscriber's tap writes a purchase only for paid puzzles not yet owned.
            when {
                // Already purchased — open immediately
                item.isPurchased -> startGame()

                // Free crossword — open immediately
                item.crosswordContainer.price == 0 -> startGame()

                // Subscriber — unlock and open immediately, no dialog
                activity.isSubscribed() -> {
                    val snapshots = Paper.book().read(databaseFilename, hashMapOf<String, SavedSnapshot>())
                    val snapshot  = snapshots[item.crosswordContainer.id]
                    // Read-modify-write of the whole map: an existing snapshot keeps its state and
                    // only gains isPurchased, while a missing one becomes SavedSnapshot(null,
                    // true), which opens with no saved state.
                    snapshots[item.crosswordContainer.id] = snapshot?.copy(isPurchased = true) ?: SavedSnapshot(null, true)
                    Paper.book().write(databaseFilename, snapshots)
                    activity.sendAnalyticsOnSubscriberOpenCrossword(item.crosswordContainer.id, item.crosswordContainer.type.name)
                    startGame()
                }

                // Non-subscriber — show confirmation dialog
                else -> {
                    AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.buy_crossword, item.crosswordContainer.price))
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            if (item.crosswordContainer.price > SharedPrefUtil.readCredits(activity)) {
                                // The check is strictly greater, so a price of 30 with 30 credits
                                // buys, while 30 with 20 credits opens the shop and nothing is
                                // written or deducted.
                                activity.showShop()
                                activity.sendAnalyticsOnNotEnoughCoins(item.crosswordContainer.type.name)
                                return@setPositiveButton
                            }
                            // The purchase is stored before credits are deducted and before the
                            // game starts, all on the main thread inside the dialog callback.
                            val snapshots = Paper.book().read(databaseFilename, hashMapOf<String, SavedSnapshot>())
                            val snapshot  = snapshots[item.crosswordContainer.id]
                            snapshots[item.crosswordContainer.id] = snapshot?.copy(isPurchased = true) ?: SavedSnapshot(null, true)
                            Paper.book().write(databaseFilename, snapshots)
                            SharedPrefUtil.deductCredits(activity, item.crosswordContainer.price)
                            startGame()
                            activity.sendAnalyticsOnSpendCoinCrossword(item.crosswordContainer.id, item.crosswordContainer.type.name, item.crosswordContainer.price)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> }
                        .show()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CrosswordViewHolder {
        // attachToRoot is false because RecyclerView adds the item view to the list itself.
        val view   = LayoutInflater.from(parent.context).inflate(R.layout.item_view_crossword, parent, false)
        val holder = CrosswordViewHolder(view)
        // The whole item view is clickable, and the holder resolves which row was tapped from its
        // current position.
        view.setOnClickListener(holder)
        return holder
    }

    override fun onBindViewHolder(holder: CrosswordViewHolder, position: Int) {
        val item = values[position]
        holder.title.text = item.crosswordContainer.crossword.title
        val crosswordView = holder.crosswordView
        crosswordView.setCrossword(item.crosswordContainer.crossword)
        // State is restored before cover mode is switched on, so the cover shows the player's
        // filled squares.
        item.snapshot?.crosswordState?.let(crosswordView::restoreState)
        crosswordView.setInCovermode(true)

        val playTimeMillis   = item.snapshot?.crosswordState?.playTimeMillis ?: 0L
        val playTimeSeconds  = (playTimeMillis / 1000).toInt()
        // Cheated squares count as solved, and the result is truncated: 45 solved plus 5 cheated
        // of 200 squares gives 5000/200 = 25.
        val solvedPercentage = item.snapshot?.crosswordState?.let {
            (((it.squaresSolved + it.squaresCheated) * 100).toFloat() / it.squareCount).toInt()
        } ?: 0

        // Never played only when both progress and time are zero; a puzzle with time spent but
        // under 1% shows 0%.
        if (solvedPercentage <= 0 && playTimeSeconds <= 0) {
            holder.info.text = activity.getString(R.string.never_played)
        } else {
            holder.info.text = activity.getString(R.string.puzzle_solved, "$solvedPercentage%")
        }

        holder.complete.visibility = if (solvedPercentage >= 100) View.VISIBLE else View.GONE
        if (solvedPercentage >= 100) {
            // A finished puzzle replaces the percentage with time spent: 3725 seconds gives 62
            // minutes 5 seconds, while 6000 seconds or more reaches 100 minutes and shows minutes
            // only.
            var minutes = playTimeSeconds / 60
            val seconds = playTimeSeconds - minutes * 60
            if (minutes >= 100) {
                holder.info.text = activity.getString(R.string.time_spent_minutes, minutes)
            } else {
                holder.info.text = activity.getString(R.string.time_spent, minutes, seconds)
            }
        }

        // Padlock icon — shown for paid puzzles not yet owned (suppressed for subscribers)
        holder.locked.visibility = if (item.isPurchased || item.crosswordContainer.price == 0 || activity.isSubscribed())
            View.GONE
        else
            View.VISIBLE

        // Price badge — suppressed for subscribers or once owned
        if (activity.isSubscribed() || item.isPurchased) {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout stays the same
            // whether or not a price is shown.
            holder.price.visibility = View.INVISIBLE
        } else if (item.crosswordContainer.price > 0) {
            holder.price.visibility = View.VISIBLE
            // The cart icon goes in the left drawable slot beside the price text.
            holder.price.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(activity, R.drawable.ic_baseline_shopping_cart_16),
                null, null, null
            )
            holder.price.text = activity.getString(R.string.price, item.crosswordContainer.price)
        } else {
            holder.price.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount(): Int = values.size

    override fun getItemId(position: Int): Long {
        // The id is the hash of the crossword id string, so it stays the same for a puzzle across
        // reloads.
        return values[position].adapterItemId
    }

    fun clear() {
        values = emptyList()
        notifyDataSetChanged()
    }

    /**
     * Replaces the whole list rather than appending; a crossword with no entry in progress gets a
     * null snapshot and counts as not purchased.
     */
    fun addItems(crosswords: List<CrosswordContainer>, progress: HashMap<String, SavedSnapshot>) {
        val newValues = crosswords.map { crossword ->
            val snapshot = progress[crossword.id]
            AdapterItem(
                crossword,
                snapshot,
                snapshot?.isPurchased ?: false,
                crossword.id.hashCode().toLong()
            )
        }
        // The first load into an empty adapter is announced as a range insert so rows can animate
        // in, while a reload of a filled list refreshes every row.
        if (values.isNotEmpty()) {
            values = newValues
            notifyDataSetChanged()
        } else {
            values = newValues
            notifyItemRangeInserted(0, newValues.size)
        }
    }

    /**
     * One row's data: the container, its saved progress if any, and the purchase flag and item id
     * worked out once in addItems.
     */
    private data class AdapterItem(
        val crosswordContainer: CrosswordContainer,
        val snapshot:           SavedSnapshot?,
        val isPurchased:        Boolean,
        val adapterItemId:      Long
    )
}
