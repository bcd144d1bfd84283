/*
 * Shows a list of NotificationData as RecyclerView rows built from item_notification. ViewHolder
 * looks up each row's child views once. onBindViewHolder then fills them from the item at the
 * given position: the text, an unread dot, an icon badge chosen by type, and an optional thumbnail
 * loaded with Glide. Taps go back through onItemClicked with the bound item, so the caller decides
 * what a click does.
 */
package draderel.proshnobank

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class NotificationAdapter(
    private val items: List<NotificationData>,
    private val onItemClicked: (NotificationData) -> Unit
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself, but parent is still
        // passed so the layout params resolve against it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.txtNotifTitle.text = item.title
        holder.txtNotifDesc.text = item.desc
        holder.txtNotifTime.text = item.time
        // Rows are recycled, so visibility is set both ways on every bind: isRead true hides the
        // dot and false shows it.
        holder.unreadDot.visibility = if (item.isRead) View.GONE else View.VISIBLE

        // সব আইকন সাদা (White) রঙে দেখানো হয়
        when (item.type) {
            "exam" -> {
                // type is compared exactly and case-sensitively, so a value like "Exam" or ""
                // takes the else branch, which uses primaryColor and the bell icon.
                holder.iconBadgeCard.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E53935"))
                holder.imgNotifIcon.setImageResource(R.drawable.ic_notif_exam)
                holder.imgNotifIcon.imageTintList = ColorStateList.valueOf(Color.WHITE)
            }
            "update" -> {
                holder.iconBadgeCard.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#0097A7"))
                holder.imgNotifIcon.setImageResource(R.drawable.ic_bottom_nav_routine)
                holder.imgNotifIcon.imageTintList = ColorStateList.valueOf(Color.WHITE)
            }
            "job" -> {
                holder.iconBadgeCard.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F57C00"))
                holder.imgNotifIcon.setImageResource(R.drawable.ic_feature_job_circular)
                holder.imgNotifIcon.imageTintList = ColorStateList.valueOf(Color.WHITE)
            }
            else -> {
                holder.iconBadgeCard.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(holder.itemView.context, R.color.primaryColor))
                holder.imgNotifIcon.setImageResource(R.drawable.ic_notif_bell)
                holder.imgNotifIcon.imageTintList = ColorStateList.valueOf(Color.WHITE)
            }
        }

        // IMAGE LOGIC
        if (!item.imageUrl.isNullOrEmpty()) {
            // A non-empty imageUrl swaps the icon for the thumbnail, and the badge tint set above
            // still applies. Both branches set both visibilities because a recycled row may come
            // from the other case.
            holder.imgNotifThumbnail.visibility = View.VISIBLE
            holder.imgNotifIcon.visibility = View.GONE
            Glide.with(holder.itemView.context).load(item.imageUrl).into(holder.imgNotifThumbnail)
        } else {
            holder.imgNotifThumbnail.visibility = View.GONE
            holder.imgNotifIcon.visibility = View.VISIBLE
        }

        // The lambda captures this bind's item, and the holder's next bind replaces the listener,
        // so a tap reports the row's current data.
        holder.itemView.setOnClickListener { onItemClicked(item) }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Typed as plain View; only its background tint is set
        val iconBadgeCard: View = itemView.findViewById(R.id.iconBadgeCard)
        /**
         * findViewById runs once per holder here rather than on every bind.
         */
        val imgNotifIcon: ImageView = itemView.findViewById(R.id.imgNotifIcon)
        val unreadDot: View = itemView.findViewById(R.id.unreadDot)
        val txtNotifTitle: TextView = itemView.findViewById(R.id.txtNotifTitle)
        val txtNotifTime: TextView = itemView.findViewById(R.id.txtNotifTime)
        val txtNotifDesc: TextView = itemView.findViewById(R.id.txtNotifDesc)
        val imgNotifThumbnail: ImageView = itemView.findViewById(R.id.imgNotifThumbnail)
    }
}
