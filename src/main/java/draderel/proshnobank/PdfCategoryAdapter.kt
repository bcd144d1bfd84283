/*
 * Binds a list of PdfCategory entries to a RecyclerView, one inflated item_pdf_category row per
 * entry, and opens PdfListActivity for the tapped category. onCreateViewHolder inflates a row and
 * its ViewHolder looks up the three child views once. onBindViewHolder then fills them by
 * position. It loads a remote icon with Glide when the entry has one, and otherwise shows a
 * padded, tinted local drawable.
 */
package draderel.proshnobank

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class PdfCategoryAdapter(
    private val context: Context,
    private val categories: List<PdfCategory>
) : RecyclerView.Adapter<PdfCategoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_pdf_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]

        holder.tvCategoryName.text = category.name
        // ক্যাটাগরি ডেসক্রিপশনটি সেট করা হচ্ছে
        holder.tvCategoryDesc.text = category.desc

        // আইকন প্রসেসিং লজিক
        if (category.iconUrl.isNotEmpty()) {
            // Rows are recycled, so a row that last showed the padded, tinted fallback must have
            // its padding, scale type and tint reset here. Without this the loaded image would
            // appear inset and green-tinted.
            holder.ivCategoryIcon.setPadding(0, 0, 0, 0)
            holder.ivCategoryIcon.scaleType = ImageView.ScaleType.CENTER_CROP
            holder.ivCategoryIcon.imageTintList = null

            Glide.with(context)
                .load(category.iconUrl)
                .placeholder(R.drawable.ic_feature_pdf)
                .into(holder.ivCategoryIcon)
        } else {
            // 14 dp converted to pixels: at density 2.0 this gives 28 px on each side, and toInt
            // drops any fraction.
            val padding = (14 * context.resources.displayMetrics.density).toInt()
            holder.ivCategoryIcon.setPadding(padding, padding, padding, padding)
            holder.ivCategoryIcon.scaleType = ImageView.ScaleType.FIT_CENTER
            holder.ivCategoryIcon.setImageResource(R.drawable.ic_feature_pdf)
            holder.ivCategoryIcon.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    R.color.primary_green
                )
            )
        }

        // ক্লিক ইভেন্ট
        holder.itemView.setOnClickListener {
            // PdfListActivity reads these two extras under the same keys. If either side's key
            // changes, that activity falls back to its defaults.
            val intent = Intent(context, PdfListActivity::class.java).apply {
                putExtra("CATEGORY_ID", category.id)
                putExtra("CATEGORY_NAME", category.name)
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = categories.size

    /**
     * Caches the three child views so that binding a recycled row does not repeat findViewById.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCategoryName: TextView = view.findViewById(R.id.tvCategoryName)
        val tvCategoryDesc: TextView = view.findViewById(R.id.tvCategoryDesc)
        val ivCategoryIcon: ImageView = view.findViewById(R.id.ivCategoryIcon)
    }
}
