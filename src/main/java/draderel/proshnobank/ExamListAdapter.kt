/*
 * Shows a fixed list of ExamItem values as rows inflated from item_question_list, and hands the
 * tapped item back through the supplied callback. ViewHolder looks up the six child views once for
 * each inflated row. onBindViewHolder then fills those views from the item at the requested
 * position, so recycled rows get their text, progress and click target replaced together.
 */
package draderel.proshnobank

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ExamListAdapter(
    private val exams: List<ExamItem>,
    private val onItemClick: (ExamItem) -> Unit
) : RecyclerView.Adapter<ExamListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtLabelPlate: TextView = view.findViewById(R.id.txtLabelPlate)
        val txtExamTitle: TextView = view.findViewById(R.id.txtExamTitle)
        val txtProgressPercentage: TextView = view.findViewById(R.id.txtProgressPercentage)
        val progressExam: ProgressBar = view.findViewById(R.id.progressExam)
        val txtStatusLabel: TextView = view.findViewById(R.id.txtStatusLabel)
        val txtStatusCounts: TextView = view.findViewById(R.id.txtStatusCounts)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_question_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItemCount reports exams.size, so RecyclerView only asks for positions from 0 to size
        // minus one.
        val exam = exams[position]
        holder.txtLabelPlate.text = exam.label
        holder.txtExamTitle.text = exam.title
        // The same percent drives both the label and the bar; for example, 75 shows "75 %" and
        // sets the bar's progress to 75.
        holder.txtProgressPercentage.text = "${exam.progressPercent} %"
        holder.progressExam.progress = exam.progressPercent
        holder.txtStatusLabel.text = "পরীক্ষা দেওয়া হয়েছে ${exam.examStatusPercent} %"
        holder.txtStatusCounts.text = exam.completedCountText

        // The listener is set again on every bind, so a recycled row always reports the item it
        // currently shows.
        holder.itemView.setOnClickListener { onItemClick(exam) }
    }

    override fun getItemCount() = exams.size
}
