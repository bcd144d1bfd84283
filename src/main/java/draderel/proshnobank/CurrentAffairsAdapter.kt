/*
 * Binds each CurrentAffairsMonth to a row that shows its short month, name and subtitle, and opens
 * CategoryQuestionsActivity for the tapped month. It reads the list it was given by reference, so
 * changes the owner makes appear only after the owner calls a notify method.
 */
package draderel.proshnobank

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CurrentAffairsAdapter(
    private val context: Context,
    private val months: List<CurrentAffairsMonth>
) : RecyclerView.Adapter<CurrentAffairsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_current_affairs_month, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val month = months[position]

        holder.tvMonthShort.text = month.shortMonth
        holder.tvMonthTitle.text = month.name
        holder.tvMonthSubtitle.text = month.subtitle

        // The month's name goes out as the CATEGORY_NAME extra, so the next screen gets the
        // display name, not the id; neither id nor qCount is shown or sent.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, CategoryQuestionsActivity::class.java)
            intent.putExtra("CATEGORY_NAME", month.name)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = months.size

    /**
     * Finds the three text views once for each inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvMonthShort: TextView = view.findViewById(R.id.tvMonthShort)
        val tvMonthTitle: TextView = view.findViewById(R.id.tvMonthTitle)
        val tvMonthSubtitle: TextView = view.findViewById(R.id.tvMonthSubtitle)
    }
}
