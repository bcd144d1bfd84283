/*
 * Binds a list of notes to RecyclerView rows. Each row shows the title and content, with
 * placeholder text when either is empty, a date formatted for the Bengali locale, and an accent
 * dot whose color comes from the row position. Row taps and delete taps go back to the caller
 * through the two lambdas. The adapter only reads the list, so the caller must change the data and
 * notify the adapter itself.
 */
package draderel.proshnobank

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * notes is indexed directly on every bind, so its size must still match what getItemCount last
 * reported when a row is bound.
 */
class NoteAdapter(
    private val notes: List<Note>,
    private val onNoteClick: (Note) -> Unit,
    private val onDeleteClick: (Note, Int) -> Unit
) : RecyclerView.Adapter<NoteAdapter.NoteViewHolder>() {

    // Professional pastel/vibrant color list for accent dots
    private val accentColors = listOf(
        "#10B981", // Emerald
        "#3B82F6", // Blue
        "#F59E0B", // Amber
        "#8B5CF6", // Violet
        "#EF4444", // Red
        "#06B6D4", // Cyan
        "#F97316", // Orange
        "#64748B"  // Slate
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        // attachToRoot is false because RecyclerView attaches rows itself, while passing parent
        // still lets the item layout's params apply.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_note, parent, false)
        return NoteViewHolder(view)
    }

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val note = notes[position]

        holder.title.text = if (note.title.isEmpty()) "শিরোনাম নেই" else note.title
        holder.content.text = if (note.content.isEmpty()) "বিষয়বস্তু নেই" else note.content

        // Format date beautifully in Bengali
        try {
            // A new formatter is built on every bind. The time is passed to Date, so it is read as
            // epoch milliseconds.
            val sdf = SimpleDateFormat("d MMMM, yyyy • hh:mm a", Locale("bn", "BD"))
            holder.date.text = sdf.format(Date(note.timestamp))
        } catch (e: Exception) {
            // The fallback uses the device locale and drops the time part, showing only day, month
            // and year.
            val sdfFallback = SimpleDateFormat("d MMMM, yyyy", Locale.getDefault())
            holder.date.text = sdfFallback.format(Date(note.timestamp))
        }

        // Apply dynamic color
        val colorStr = accentColors[position % accentColors.size]
        // Colors cycle by position, not by note: with eight colors, position 9 gives 9 % 8 = 1,
        // the second entry.
        holder.colorDot.setBackgroundColor(Color.parseColor(colorStr))

        // Click listeners
        holder.itemView.setOnClickListener {
            onNoteClick(note)
        }

        holder.btnDelete.setOnClickListener {
            // position is the value captured when this row was bound, not looked up again at click
            // time.
            onDeleteClick(note, position)
        }
    }

    override fun getItemCount(): Int = notes.size

    inner class NoteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val colorDot: View = view.findViewById(R.id.noteColorDot)
        val title: TextView = view.findViewById(R.id.noteTitle)
        val content: TextView = view.findViewById(R.id.noteContent)
        val date: TextView = view.findViewById(R.id.noteDate)
        val btnDelete: View = view.findViewById(R.id.btnDeleteNoteContainer)
    }
}
