/*
 * Shows a fixed list of PdfFile entries as book-style cards in a RecyclerView, and opens
 * PdfViewActivity when a card is tapped. Each card gets its title, size and a cover. The cover is
 * either a remote image loaded with Glide or a gradient drawable chosen by position. The tapped
 * item's url and title are passed as the PDF_URL and PDF_TITLE extras, the same keys
 * PdfViewActivity reads in onCreate.
 */
package draderel.proshnobank

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class PdfListAdapter(
    private val context: Context,
    private val pdfList: List<PdfFile>
) : RecyclerView.Adapter<PdfListAdapter.ViewHolder>() {

    /**
     * Gradient covers are cycled by position modulo the list size, so the order here decides the
     * colour sequence; for example, position 7 maps to index 7 % 5 = 2, the purple one.
     */
    private val gradientCovers = listOf(
        R.drawable.bg_book_gradient_red,
        R.drawable.bg_book_gradient_blue,
        R.drawable.bg_book_gradient_purple,
        R.drawable.bg_book_gradient_teal,
        R.drawable.bg_splash_gradient
    )

    /**
     * Looks up each child view once per inflated row, so binding a recycled row does not repeat
     * findViewById.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val flBookCover: FrameLayout = view.findViewById(R.id.flBookCover)
        val tvBookCoverTitle: TextView = view.findViewById(R.id.tvBookCoverTitle)
        val tvBookTitle: TextView = view.findViewById(R.id.tvBookTitle)
        val tvBookSize: TextView = view.findViewById(R.id.tvBookSize)
        val ivBookCoverImage: ImageView = view.findViewById(R.id.ivBookCoverImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_pdf_book, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pdfItem = pdfList[position]

        holder.tvBookTitle.text = pdfItem.title
        // An empty coverTitle falls back to the main title, so the cover is never blank.
        holder.tvBookCoverTitle.text = if (pdfItem.coverTitle.isNotEmpty()) pdfItem.coverTitle else pdfItem.title
        holder.tvBookSize.text = pdfItem.size
        
        // Rows are recycled, so each branch sets the image visibility explicitly; otherwise a row
        // reused for a gradient item could still show an older cover image.
        if (pdfItem.coverImageUrl.isNotEmpty()) {
            holder.ivBookCoverImage.visibility = View.VISIBLE
            Glide.with(context).load(pdfItem.coverImageUrl).into(holder.ivBookCoverImage)
        } else {
            holder.ivBookCoverImage.visibility = View.GONE
            val gradientRes = gradientCovers[position % gradientCovers.size]
            holder.flBookCover.setBackgroundResource(gradientRes)
        }

        // The listener is set again on every bind so it captures this position's pdfItem, not the
        // item a recycled row showed before.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, PdfViewActivity::class.java).apply {
                putExtra("PDF_URL", pdfItem.url)
                putExtra("PDF_TITLE", pdfItem.title)
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = pdfList.size
}
