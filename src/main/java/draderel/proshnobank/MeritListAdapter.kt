/*
 * Binds the sorted MeritEntry list into rows showing rank, name, correct and wrong counts and
 * score. Rank comes from list position, so the list must already be ordered highest score first,
 * as MeritListActivity does. The row whose uid equals currentUid is highlighted in green, and the
 * other rows alternate white and gray backgrounds.
 */
package draderel.proshnobank

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

class MeritListAdapter(
    private val context: Context,
    private val items: List<MeritEntry>,
    private val currentUid: String
) : RecyclerView.Adapter<MeritListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvRank: TextView = view.findViewById(R.id.tvMeritRank)
        val tvName: TextView = view.findViewById(R.id.tvMeritName)
        val tvCorrect: TextView = view.findViewById(R.id.tvMeritCorrect)
        val tvWrong: TextView = view.findViewById(R.id.tvMeritWrong)
        val tvScore: TextView = view.findViewById(R.id.tvMeritScore)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_merit_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = items[position]
        // Ties still get distinct ranks; for example scores 9.5, 9.5, 6.0 show as 1, 2, 3.
        val rank = position + 1
        val isCurrentUser = entry.uid == currentUid

        // Set data — rank is position-based (0-indexed + 1)
        holder.tvRank.text = "$rank"
        holder.tvName.text = entry.name
        holder.tvCorrect.text = "${entry.correctCount}"
        holder.tvWrong.text = "${entry.wrongCount}"
        // Always two decimals in the device locale; for example 7.5 shows as 7.50, or as 7,50
        // where the locale uses a decimal comma.
        holder.tvScore.text = String.format(Locale.getDefault(), "%.2f", entry.score)

        // Highlight current user
        if (isCurrentUser) {
            // Both branches set every styled property because row views are recycled; leaving one
            // unset would carry a previous row's highlight or bold name into another row.
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_highlight_green))
            
            // Add styling to current user row
            holder.tvRank.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primary_green))
            holder.tvRank.setTextColor(ContextCompat.getColor(context, R.color.white))
            
            // Passing the current typeface keeps the font family and changes only the weight.
            holder.tvName.setTypeface(holder.tvName.typeface, Typeface.BOLD)
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.primary_green))
        } else {
            // Alternate row colors
            val bgColor = if (position % 2 == 0) {
                // Even positions are white and odd positions gray, so ranks 1 and 3 are white and
                // rank 2 is gray; a highlighted row does not shift this pattern for the rows after
                // it.
                ContextCompat.getColor(context, R.color.white)
            } else {
                ContextCompat.getColor(context, R.color.bg_gray)
            }
            holder.itemView.setBackgroundColor(bgColor)
            holder.tvRank.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.bg_gray))
            holder.tvRank.setTextColor(ContextCompat.getColor(context, R.color.primary_green))
            
            holder.tvName.setTypeface(holder.tvName.typeface, Typeface.NORMAL)
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.text_dark))
        }
    }

    override fun getItemCount(): Int = items.size
}
