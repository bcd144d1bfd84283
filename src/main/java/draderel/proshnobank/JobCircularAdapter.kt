/*
 * Binds a fixed list of JobCircular items to rows that show each item's title and date, and passes
 * a tapped row's item to the callback the caller supplies.
 */
package draderel.proshnobank

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class JobCircularAdapter(
    private val items: List<JobCircular>,
    private val onItemClick: (JobCircular) -> Unit
) : RecyclerView.Adapter<JobCircularAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val itemRoot: View = view.findViewById(R.id.itemRoot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_job_circular, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvTitle.text = item.title
        holder.tvDate.text = item.date

        // This is set on every bind, so a recycled row calls back with the item now at its
        // position rather than the one it first showed.
        holder.itemRoot.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
