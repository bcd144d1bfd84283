/*
 * Checks the PDF library's two list screens against seeded data. PdfCategoryActivity lists
 * proshnobank_pdf_categories and starts PdfListActivity with the category's id and name.
 * PdfListActivity lists the books under proshnobank_pdf_files for that id and starts
 * PdfViewActivity with the chosen book's url and title. Rows are read through the adapter's view
 * holders after the activity is made visible and idled, and images are identified by the resource
 * Robolectric recorded for their drawable, together with tint and padding.
 */
package draderel.proshnobank

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfLibraryTest {

    private fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Returns the resource the drawable was created from, so the same icon can be recognised
     * whether it is shown as a fallback or as a placeholder.
     */
    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    /**
     * Opens the book list the way a category click does, with CATEGORY_ID and CATEGORY_NAME, then
     * idles so the loaded books are bound.
     */
    private fun openBooks(id: String, name: String): PdfListActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PdfListActivity::class.java)
            .putExtra("CATEGORY_ID", id).putExtra("CATEGORY_NAME", name)
        return Robolectric.buildActivity(PdfListActivity::class.java, intent).setup().visible().get().also { idle() }
    }

    @Test
    fun categoriesShowTheirIconOrThePlaceholderAndOpenTheirBooks() {
        resetServer()
        // Children come back in key order, so bank comes before bcs and is row 0 even though it is
        // written second.
        db("proshnobank_pdf_categories").setValue(mapOf(
            "bcs" to mapOf("name" to "BCS", "desc" to "Preliminary"),
            "bank" to mapOf("name" to "Bank", "desc" to "Job solutions", "iconUrl" to "http://127.0.0.1:9/bank.png")
        ))
        val activity = Robolectric.buildActivity(PdfCategoryActivity::class.java).setup().visible().get()
        idle()
        val grid = activity.findViewById<RecyclerView>(R.id.rvPdfCategories)
        val bank = grid.row(0)
        val bcs = grid.row(1)
        assertEquals("Bank", bank.text(R.id.tvCategoryName))
        assertEquals("Preliminary", bcs.text(R.id.tvCategoryDesc))
        // Without an icon: the tinted PDF icon, padded; with one: the same icon as Glide's placeholder, untinted.
        val plain = bcs.findViewById<ImageView>(R.id.ivCategoryIcon)
        val remote = bank.findViewById<ImageView>(R.id.ivCategoryIcon)
        assertEquals(R.drawable.ic_feature_pdf, plain.resId())
        // The fallback icon is padded by 14 dp converted to pixels: 14 px at density 1, 28 px at
        // density 2.
        assertEquals((14 * activity.resources.displayMetrics.density).toInt(), plain.paddingTop)
        assertEquals(R.drawable.ic_feature_pdf, remote.resId())
        assertNull(remote.imageTintList)

        // Clicking a category passes its key and its display name on.
        bcs.performClick()
        val started = nextStarted(activity)!!
        assertEquals(PdfListActivity::class.java.name, started.component!!.className)
        assertEquals("bcs", started.getStringExtra("CATEGORY_ID"))
        assertEquals("BCS", started.getStringExtra("CATEGORY_NAME"))

        // Screens that were refreshed and left no longer follow their lists.
        val categories = refreshAndLeave(Robolectric.buildActivity(PdfCategoryActivity::class.java).setup())
        val books = refreshAndLeave(Robolectric.buildActivity(PdfListActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PdfListActivity::class.java).putExtra("CATEGORY_ID", "bcs")).setup())
        // Both writes come after the screens were left: the categories stay at 2 without gk, and
        // the book list, empty when left, stays at 0.
        db("proshnobank_pdf_categories/gk/name").setValue("GK")
        db("proshnobank_pdf_files/bcs/b1/title").setValue("BCS Bangla")
        idle()
        assertEquals(2, itemCount(categories, R.id.rvPdfCategories))
        assertEquals(0, itemCount(books, R.id.rvPdfBooks))
    }

    @Test
    fun booksOfACategoryShowTheirCoversAndOpenTheReader() {
        resetServer()
        // Only the books under bcs belong to this screen, which gives the expected count of 2.
        db("proshnobank_pdf_files/bcs").setValue(mapOf(
            "b1" to mapOf("title" to "BCS Math", "coverTitle" to "Math", "size" to "2 MB", "url" to "https://files.example/math.pdf"),
            "b2" to mapOf("title" to "BCS English", "size" to "1 MB", "url" to "https://files.example/en.pdf",
                "coverImageUrl" to "http://127.0.0.1:9/en.png")
        ))
        // A book in another category, which must not appear in the bcs list.
        db("proshnobank_pdf_files/bank/b9").setValue(mapOf("title" to "Other category"))
        val activity = openBooks("bcs", "BCS")
        assertEquals("BCS", activity.findViewById<TextView>(R.id.pdfListTitleText).text.toString())
        val grid = activity.findViewById<RecyclerView>(R.id.rvPdfBooks)
        assertEquals(2, grid.adapter!!.itemCount)
        val math = grid.row(0)
        val english = grid.row(1)
        // When coverTitle is present it is shown on the cover instead of the title; b2 has none
        // and shows its full title.
        assertEquals("Math", math.text(R.id.tvBookCoverTitle))
        assertEquals("2 MB", math.text(R.id.tvBookSize))
        // Without coverImageUrl the image view is hidden and the cover shows a gradient background
        // instead.
        assertEquals(View.GONE, math.findViewById<View>(R.id.ivBookCoverImage).visibility)
        assertEquals(R.drawable.bg_book_gradient_red,
            shadowOf(math.findViewById<View>(R.id.flBookCover).background).createdFromResId)
        assertEquals("BCS English", english.text(R.id.tvBookCoverTitle))
        assertEquals(View.VISIBLE, english.findViewById<View>(R.id.ivBookCoverImage).visibility)

        english.performClick()
        val started = nextStarted(activity)!!
        assertEquals(PdfViewActivity::class.java.name, started.component!!.className)
        // The reader receives the book's url and its full title, not the cover title.
        assertEquals("https://files.example/en.pdf", started.getStringExtra("PDF_URL"))
        assertEquals("BCS English", started.getStringExtra("PDF_TITLE"))
    }

    @Test
    fun emptyCategoriesAndBooksShowNoData() {
        resetServer()
        // Not made visible: only the no-data and loading views are checked, and they need no
        // laid-out rows.
        val categories = Robolectric.buildActivity(PdfCategoryActivity::class.java).setup().get().also { idle() }
        assertEquals(View.VISIBLE, categories.findViewById<View>(R.id.noDataTextView).visibility)
        assertEquals(View.GONE, categories.findViewById<View>(R.id.loadingProgressBar).visibility)
        // The reset also leaves the bcs book list with no data.
        assertEquals(View.VISIBLE, openBooks("bcs", "BCS").findViewById<View>(R.id.noDataTextView).visibility)
    }
}
