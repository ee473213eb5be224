/*
 * Shows leaderboard entries in a RecyclerView, one row per entry with avatar, rank, rank change
 * and average points. The signed-in player's row, matched against the stored player name, gets a
 * highlighted background. The whole list is replaced through setItems or emptied through clear,
 * and every bind reads from that current list.
 */
package com.calrito.crossworx.ui.leaderboard

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.calrito.crossworx.R
import com.calrito.crossworx.data.server.LeaderboardEntry
import com.calrito.crossworx.util.SharedPrefUtil
import com.bumptech.glide.Glide
import com.mikhaellopez.circularimageview.CircularImageView
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

class LeaderboardAdapter :
    RecyclerView.Adapter<LeaderboardAdapter.LeaderboardEntryViewHolder>(){

    private var values: List<LeaderboardEntry> = emptyList()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): LeaderboardAdapter.LeaderboardEntryViewHolder {
        return LeaderboardEntryViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_leaderboard_entry, parent, false)
        )
    }

    override fun onBindViewHolder(
        holder: LeaderboardEntryViewHolder,
        position: Int
    ) {
        val item = values[position]
        // This runs on every bind because rows are recycled, so a non-matching row must be reset
        // to transparent or it could keep another player's highlight.
        holder.container.setBackgroundColor(
            if (SharedPrefUtil.getPlayerName(holder.itemView.context) == item.playerName) ContextCompat.getColor(holder.itemView.context, R.color.md_blue_grey_100) else Color.TRANSPARENT
        )
        holder.name.text = item.playerName
        holder.rank.text = item.rank.toString()
        // The change count shows only for a non-zero move of at most 99 places. For example, -3
        // shows 3, while 0 or 150 leave the text empty, though the arrow still follows the sign.
        holder.rankChange.text = if (item.rankDelta != 0 && abs(item.rankDelta) <= 99) abs(item.rankDelta).toString() else null
        // The US locale gives comma grouping, so 12345 is formatted as 12,345.
        val formatter = NumberFormat.getNumberInstance(Locale.US)
        holder.points.text = holder.itemView.context.getString(R.string.avg_points, formatter.format(item.rollingScore))
        Glide.with(holder.avatar).load(item.avatarUrl).into(holder.avatar)

        // A positive delta draws a down arrow and a negative one an up arrow, so a negative delta
        // means the player moved up; 0 removes the drawable.
        val arrow = when {
            item.rankDelta > 0 -> R.drawable.ic_arrow_drop_down_24
            item.rankDelta < 0 -> R.drawable.ic_arrow_drop_up_24
            else -> 0
        }

        // Three-digit ranks get smaller text, so rank 100 uses size 10 and rank 99 uses size 12.
        holder.rank.setTextSize(if (item.rank >= 100) 10f else 12f)
        holder.rankChange.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrow, 0)
    }

    fun clear(){
        values = emptyList()
        notifyDataSetChanged()
    }
    fun setItems(items: List<LeaderboardEntry>) {
        // The first fill from an empty list notifies the inserted range; later fills redraw the
        // whole list.
        if (values.isNotEmpty()){
            values = items
            notifyDataSetChanged()
        }else{
        values = items
        notifyItemRangeInserted(0, items.size)
        }
    }

    override fun getItemCount() = values.size

    inner class LeaderboardEntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar = view.findViewById<CircularImageView>(R.id.item_leaderboard_entry_avatar)
        val rank = view.findViewById<TextView>(R.id.item_leaderboard_entry_rank)
        val rankChange = view.findViewById<TextView>(R.id.item_leaderboard_entry_rank_change)
        val name = view.findViewById<TextView>(R.id.item_leaderboard_entry_name)
        val points = view.findViewById<TextView>(R.id.item_leaderboard_points)
        val container = view.rootView
    }
}
