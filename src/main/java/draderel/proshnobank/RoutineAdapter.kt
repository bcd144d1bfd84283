/*
 * Shows a list of RoutineItem entries as exam or study cards in a RecyclerView, and starts the
 * next screen when a card's button is tapped. onCreateViewHolder inflates a card and wraps it in
 * RoutineViewHolder, which looks up the card's views once. onBindViewHolder fills those views for
 * one position, choosing the badge and button look from the item's status string. The adapter
 * reads the list passed in directly, both by position and for its size, so any change to that list
 * needs a matching adapter notification.
 */
package draderel.proshnobank

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

class RoutineAdapter(
    private val context: Context,
    private val items: List<RoutineItem>
) : RecyclerView.Adapter<RoutineAdapter.RoutineViewHolder>() {

    /**
     * Each card's views are looked up once, here, so binding does not repeat findViewById; every
     * id must exist in item_routine_exam.
     */
    class RoutineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvExamStatusBadge: TextView = itemView.findViewById(R.id.tvExamStatusBadge)
        val tvExamCategory: TextView = itemView.findViewById(R.id.tvExamCategory)
        val tvExamTitle: TextView = itemView.findViewById(R.id.tvExamTitle)
        val tvExamDateTime: TextView = itemView.findViewById(R.id.tvExamDateTime)
        val tvExamDurationMarks: TextView = itemView.findViewById(R.id.tvExamDurationMarks)
        val btnStartExam: MaterialButton = itemView.findViewById(R.id.btnStartExam)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoutineViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself, while passing
        // parent still applies the layout params set in the XML.
        val view = LayoutInflater.from(context).inflate(R.layout.item_routine_exam, parent, false)
        return RoutineViewHolder(view)
    }

    override fun onBindViewHolder(holder: RoutineViewHolder, position: Int) {
        val item = items[position]

        holder.tvExamTitle.text = item.title
        holder.tvExamCategory.text = item.category
        // trim drops the joining space when one part is empty: date "" and time "10:00" gives
        // "10:00".
        holder.tvExamDateTime.text = "${item.date} ${item.time}".trim()
        holder.tvExamDurationMarks.text = item.durationMarks

        // Looked up once per bind and shared by several branches below. Every branch sets all
        // badge and button properties, because a recycled holder otherwise keeps the previous
        // item's look. Any status other than ONGOING, LIVE, STUDY or TODAY, including an unknown
        // one, falls into the last branch.
        val greenColor = ContextCompat.getColor(context, R.color.primary_green)

        // স্ট্যাটাস ব্যাজ এবং বাটনের ডাইনামিক ডিজাইন
        when (item.status) {
            "ONGOING", "LIVE" -> {
                holder.tvExamStatusBadge.text = "🔴 চলমান পরীক্ষা"
                holder.tvExamStatusBadge.setTextColor(Color.parseColor("#D32F2F"))
                holder.tvExamStatusBadge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFEBEE"))
                
                holder.btnStartExam.text = "পরীক্ষায় অংশ নিন"
                holder.btnStartExam.isEnabled = true
                holder.btnStartExam.backgroundTintList = ColorStateList.valueOf(greenColor)
            }
            "STUDY" -> {
                holder.tvExamStatusBadge.text = "📚 স্টাডি বিষয়"
                holder.tvExamStatusBadge.setTextColor(Color.parseColor("#1565C0"))
                holder.tvExamStatusBadge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E3F2FD"))
                
                holder.btnStartExam.text = "পড়াশোনা শুরু করুন"
                holder.btnStartExam.isEnabled = true
                holder.btnStartExam.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1565C0"))
            }
            "TODAY" -> {
                holder.tvExamStatusBadge.text = "📌 আজকের পরীক্ষা"
                holder.tvExamStatusBadge.setTextColor(greenColor)
                holder.tvExamStatusBadge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E8F5E9"))
                
                holder.btnStartExam.text = "পরীক্ষায় অংশ নিন"
                holder.btnStartExam.isEnabled = true
                holder.btnStartExam.backgroundTintList = ColorStateList.valueOf(greenColor)
            }
            else -> { // UPCOMING
                holder.tvExamStatusBadge.text = "⏳ আসন্ন পরীক্ষা"
                holder.tvExamStatusBadge.setTextColor(Color.parseColor("#E65100"))
                holder.tvExamStatusBadge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFF3E0"))
                
                holder.btnStartExam.text = "পরীক্ষায় অংশ নিন"
                holder.btnStartExam.isEnabled = true
                holder.btnStartExam.backgroundTintList = ColorStateList.valueOf(greenColor)
            }
        }

        // বাটনে ক্লিক সিকোয়েন্স
        holder.btnStartExam.setOnClickListener {
            // Study items open QuestionActivity with examId and nodeName, then return early so
            // LiveExamActivity is not also started. A new listener is set on each bind, capturing
            // this item, so a recycled button never opens the earlier item.
            if (item.status == "STUDY") {
                context.startActivity(Intent(context, QuestionActivity::class.java)
                    .putExtra("EXAM_ID", item.examId).putExtra("NODE_NAME", item.nodeName))
                return@setOnClickListener
            }
            val intent = Intent(context, LiveExamActivity::class.java)
            // Each extra is added only when it has a value, so LiveExamActivity may receive
            // neither TARGET_EXAM_ID nor LIVE_EXAM.
            if (item.examId.isNotEmpty()) {
                intent.putExtra("TARGET_EXAM_ID", item.examId)
            }
            if (item.liveExam != null) {
                // For this call to compile, LiveExam must be a type that Intent.putExtra accepts,
                // such as Parcelable or Serializable.
                intent.putExtra("LIVE_EXAM", item.liveExam)
            }
            context.startActivity(intent)
        }
    }

    /**
     * The count comes from the list given at construction.
     */
    override fun getItemCount(): Int = items.size
}
