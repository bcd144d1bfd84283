/*
 * Shows live exams as card rows in a RecyclerView, each with its title, date and participant
 * count. Every bind styles the card by whether its id matches the highlighted id. It then starts a
 * one-time read of exam_results/<id> and writes that node's child count into the row when the read
 * returns. Holders are recycled and the read is asynchronous, so each callback first checks that
 * the holder still sits at the position it was bound for. A tap passes the bound exam to the
 * caller's callback.
 */
package draderel.proshnobank

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LiveExamAdapter(
    private val items: List<LiveExam>,
    private val highlightedExamId: String = "", // exam to highlight, empty for none
    private val onItemClick: (LiveExam) -> Unit
) : RecyclerView.Adapter<LiveExamAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardViewLiveExam: CardView = view.findViewById(R.id.cardViewLiveExam)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDateText: TextView = view.findViewById(R.id.tvDateText)
        val tvParticipantCount: TextView = view.findViewById(R.id.tvParticipantCount)
        val itemRoot: View = view.findViewById(R.id.itemRoot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_live_exam, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.tvTitle.text = item.title

        // Format Date properly
        val date = Date(item.timestamp)
        // The date is formatted in the device's time zone, so the default timestamp 0 shows as 1
        // Jan 1970 or 31 Dec 1969.
        val sdf = SimpleDateFormat("d MMM yyyy", Locale.US)
        holder.tvDateText.text = sdf.format(date)

        // Highlight the given exam
        if (highlightedExamId.isNotEmpty() && item.id == highlightedExamId) {
            holder.cardViewLiveExam.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.bg_highlight_green))
            holder.cardViewLiveExam.cardElevation = 10f
        } else {
            holder.cardViewLiveExam.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.white))
            holder.cardViewLiveExam.cardElevation = 2f
        }

        // Fetch participant count from exam_results node
        holder.tvParticipantCount.text = "অংশগ্রহণ: লোড হচ্ছে..."

        val resultRef = FirebaseDatabase.getInstance().getReference("exam_results")
            .child(item.id)

        resultRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A row rebound to another exam meanwhile keeps that exam's count.
                if (holder.bindingAdapterPosition != position) return
                // The count is the number of direct children under the exam's node; three result
                // entries show as 3.
                val count = if (snapshot.exists()) {
                    snapshot.childrenCount
                } else {
                    0L
                }
                holder.tvParticipantCount.text = "অংশগ্রহণ: $count জন অংশগ্রহণকারী"
            }

            override fun onCancelled(error: DatabaseError) {
                // A failed read shows zero participants rather than an error.
                if (holder.bindingAdapterPosition != position) return
                holder.tvParticipantCount.text = "অংশগ্রহণ: ০ জন অংশগ্রহণকারী"
            }
        })

        // The lambda captures this bind's item, so a tap reports the exam the row currently shows.
        holder.itemRoot.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size
}
