/*
 * Binds leaderboard entries to cards that show rank, name, exam and correct counts, score and
 * avatar, and highlights the entry whose uid equals currentUid. The avatar is decoded from a
 * Base64 string into a bitmap. When the string is empty, undecodable or not an image,
 * showDefaultAvatar shows a tinted, padded person icon instead. Rows are recycled, so each branch
 * sets the same padding, tint, visibility, colour and typeface properties; this keeps anything
 * from carrying over from an earlier entry.
 */
package draderel.proshnobank

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

class LeaderboardAdapter(
    private val context: Context,
    private val items: List<LeaderboardItem>,
    private val currentUid: String
) : RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardItem: CardView = view.findViewById(R.id.cardLeaderboardItem)
        val tvRank: TextView = view.findViewById(R.id.tvRankNumber)
        val ivAvatar: ImageView = view.findViewById(R.id.ivUserAvatar)
        val tvInitial: TextView = view.findViewById(R.id.tvUserInitial)
        val tvName: TextView = view.findViewById(R.id.tvUserName)
        val tvExamsCount: TextView = view.findViewById(R.id.tvUserExamsCount)
        val tvCorrectCount: TextView = view.findViewById(R.id.tvUserCorrectCount)
        val tvScore: TextView = view.findViewById(R.id.tvTotalScore)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_leaderboard, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rank is shown as stored in the item rather than taken from the position, so it need not
        // match the row's place in the list.
        val item = items[position]
        // Plain string equality, so every entry carrying the signed-in uid is highlighted.
        val isCurrentUser = item.uid == currentUid

        // Set Rank
        holder.tvRank.text = item.rank.toString()

        // Set Name
        holder.tvName.text = item.name.ifEmpty { "পরীক্ষার্থী" }

        // Set Exams attempted and correct counts
        holder.tvExamsCount.text = "পরীক্ষা: ${item.totalExams}"
        // The score after this is rounded to two decimals in the device locale. 7.5 shows as 7.50,
        // or as 7,50 where a comma is the decimal separator.
        holder.tvCorrectCount.text = "সঠিক: ${item.totalCorrect}"

        // Set Total Score
        holder.tvScore.text = String.format(Locale.getDefault(), "%.2f", item.totalScore)

        // Set Avatar
        if (item.profilePic.isNotEmpty()) {
            // Base64.decode throws IllegalArgumentException on malformed input, and the catch
            // below falls back to the icon. decodeByteArray returns null for bytes that are not an
            // image.
            try {
                val imageBytes = Base64.decode(item.profilePic, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                if (bitmap != null) {
                    // This undoes the padding and tint that showDefaultAvatar may have left on
                    // this recycled view.
                    holder.ivAvatar.setImageBitmap(bitmap)
                    holder.ivAvatar.setPadding(0, 0, 0, 0) // remove padding for real image
                    holder.ivAvatar.imageTintList = null // Ensure no tint overrides photo
                    holder.tvInitial.visibility = View.GONE
                    holder.ivAvatar.visibility = View.VISIBLE
                } else {
                    showDefaultAvatar(holder, item.name)
                }
            } catch (e: Exception) {
                showDefaultAvatar(holder, item.name)
            }
        } else {
            showDefaultAvatar(holder, item.name)
        }

        // Apply highlighting for current user
        if (isCurrentUser) {
            // Both branches set the card colour, rank colour, typeface and name colour, so a
            // recycled card never keeps the highlight.
            holder.cardItem.setCardBackgroundColor(ContextCompat.getColor(context, R.color.bg_highlight_green))
            holder.tvRank.setTextColor(ContextCompat.getColor(context, R.color.primary_green))
            holder.tvName.setTypeface(holder.tvName.typeface, Typeface.BOLD)
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.primary_green))
        } else {
            holder.cardItem.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white))
            holder.tvRank.setTextColor(ContextCompat.getColor(context, R.color.primary_green))
            // Typeface.create derives a normal-style face from the current one, which may still be
            // bold from an earlier highlighted binding.
            holder.tvName.setTypeface(Typeface.create(holder.tvName.typeface, Typeface.NORMAL))
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.text_dark))
        }
    }

    /**
     * Resets the avatar to the bundled person icon with density-scaled padding and a green tint.
     */
    private fun showDefaultAvatar(holder: ViewHolder, name: String) {
        holder.ivAvatar.visibility = View.VISIBLE
        holder.tvInitial.visibility = View.GONE
        holder.ivAvatar.setImageResource(R.drawable.ic_person)
        // Add padding around the icon
        val padding = (6 * context.resources.displayMetrics.density).toInt()
        // 6dp is converted to pixels and truncated by toInt; at density 2.625 that is 15.75,
        // giving 15 px on each side.
        holder.ivAvatar.setPadding(padding, padding, padding, padding)
        
        // Tint the icon
        holder.ivAvatar.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primary_green))
    }

    override fun getItemCount(): Int = items.size
}
