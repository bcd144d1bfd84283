/*
 * Shows four-option questions as RecyclerView rows, first for answering during a live exam and
 * then, once isReviewMode is true, for reviewing the answers. Each bind resets every option view
 * to the normal look. It then either restores the stored choice and wires taps, or marks the wrong
 * and correct options and shows any explanation. A tap writes the option letter into the shared
 * Question, rebinds that row and reports its position through onAnswerSelected. Setting
 * isReviewMode does not refresh rows already on screen, so the caller must notify the adapter
 * after changing it.
 */
package draderel.proshnobank

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * The questions list is read by position and its objects are changed in place, so the caller's
 * Question instances hold the chosen answers.
 */
class LiveExamQuestionAdapter(
    private val context: Context,
    private val questions: List<Question>,
    var isReviewMode: Boolean = false,
    private val onAnswerSelected: (Int) -> Unit
) : RecyclerView.Adapter<LiveExamQuestionAdapter.ViewHolder>() {

    /**
     * Looks up each row's views once, when the row is inflated; each id must exist in
     * item_question, or assigning the null result to these non-null properties throws.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvQuestionTitle: TextView = itemView.findViewById(R.id.tvQuestionTitle)
        val layoutOptionA: LinearLayout = itemView.findViewById(R.id.layoutOptionA)
        val tvOptionA: TextView = itemView.findViewById(R.id.tvOptionA)
        val ivRadioA: ImageView = itemView.findViewById(R.id.ivRadioA)
        val layoutOptionB: LinearLayout = itemView.findViewById(R.id.layoutOptionB)
        val tvOptionB: TextView = itemView.findViewById(R.id.tvOptionB)
        val ivRadioB: ImageView = itemView.findViewById(R.id.ivRadioB)
        val layoutOptionC: LinearLayout = itemView.findViewById(R.id.layoutOptionC)
        val tvOptionC: TextView = itemView.findViewById(R.id.tvOptionC)
        val ivRadioC: ImageView = itemView.findViewById(R.id.ivRadioC)
        val layoutOptionD: LinearLayout = itemView.findViewById(R.id.layoutOptionD)
        val tvOptionD: TextView = itemView.findViewById(R.id.tvOptionD)
        val ivRadioD: ImageView = itemView.findViewById(R.id.ivRadioD)
        val cvStudyActions: View = itemView.findViewById(R.id.cvStudyActions)
        val ivHelpQuestion: ImageView = itemView.findViewById(R.id.ivHelpQuestion)
        val ivLikeQuestion: ImageView = itemView.findViewById(R.id.ivLikeQuestion)
        val tvExplanation: TextView = itemView.findViewById(R.id.tvExplanation)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false for attachToRoot lets the RecyclerView add the row itself, while parent
        // still supplies the layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.item_question, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val question = questions[position]
        
        // The shown number is position + 1, so the row at position 0 reads "1. ...".
        holder.tvQuestionTitle.text = "${position + 1}. ${question.question}"
        holder.tvOptionA.text = "ক. ${question.optionA}"
        holder.tvOptionB.text = "খ. ${question.optionB}"
        holder.tvOptionC.text = "গ. ${question.optionC}"
        holder.tvOptionD.text = "ঘ. ${question.optionD}"

        // স্টাডি বাটনগুলো লুকিয়ে রাখা
        holder.cvStudyActions.visibility = View.GONE
        holder.ivHelpQuestion.visibility = View.GONE
        holder.ivLikeQuestion.visibility = View.GONE
        // Rows are recycled, so the explanation is hidden on every bind; applyReviewVisuals shows
        // it again only when the text is non-empty.
        holder.tvExplanation.visibility = View.GONE

        // সব অপশন ডিফল্ট নরমাল স্টেটে নিয়ে আসা
        resetOptions(holder)

        // Both branches rely on resetOptions running first, because they restyle only the chosen
        // or correct option and leave the others as the reset set them.
        if (isReviewMode) {
            // রিভিউ মোডে ক্লিক বন্ধ
            holder.layoutOptionA.setOnClickListener(null)
            holder.layoutOptionB.setOnClickListener(null)
            holder.layoutOptionC.setOnClickListener(null)
            holder.layoutOptionD.setOnClickListener(null)
            
            applyReviewVisuals(holder, question)
        } else {
            // লাইভ এক্সামের সময় সিলেকশন স্টেট
            if (question.selectedAnswer.isNotEmpty()) {
                // This restores the choice when a row scrolls back into view, and it also runs on
                // the rebind that selectOption triggers.
                highlightSelected(holder, question.selectedAnswer)
            }

            // ক্লিক লজিক
            holder.layoutOptionA.setOnClickListener { selectOption(position, "A") }
            holder.layoutOptionB.setOnClickListener { selectOption(position, "B") }
            holder.layoutOptionC.setOnClickListener { selectOption(position, "C") }
            holder.layoutOptionD.setOnClickListener { selectOption(position, "D") }
        }
    }

    /**
     * The first answer is final: tapping B and then C stores B, and the second tap returns without
     * any notify or callback.
     */
    private fun selectOption(position: Int, option: String) {
        val question = questions[position]
        // যদি আগে থেকেই উত্তর দেওয়া থাকে তবে আর পরিবর্তন করা যাবে না
        if (question.selectedAnswer.isNotEmpty()) return
        
        question.selectedAnswer = option
        // The model is updated before the rebind, so the new bind sees the choice and highlights
        // it; the callback runs afterwards.
        notifyItemChanged(position)
        onAnswerSelected(position)
    }

    /**
     * The lookup is case-sensitive and covers only A to D, so any other value highlights nothing.
     */
    private fun highlightSelected(holder: ViewHolder, option: String) {
        val views = mapOf(
            "A" to Pair(holder.layoutOptionA, holder.ivRadioA),
            "B" to Pair(holder.layoutOptionB, holder.ivRadioB),
            "C" to Pair(holder.layoutOptionC, holder.ivRadioC),
            "D" to Pair(holder.layoutOptionD, holder.ivRadioD)
        )
        views[option]?.let { (layout, radio) ->
            layout.setBackgroundResource(R.drawable.bg_question_option_selected)
            radio.visibility = View.GONE
            setOptionTextColor(layout, Color.WHITE)
        }
    }

    /**
     * The wrong check ignores case, but the map lookups do not. For example, if A is selected and
     * C is correct, A turns red with the wrong icon and C turns green. If nothing was selected,
     * only the correct option is marked.
     */
    private fun applyReviewVisuals(holder: ViewHolder, question: Question) {
        val views = mapOf(
            "A" to Pair(holder.layoutOptionA, holder.ivRadioA),
            "B" to Pair(holder.layoutOptionB, holder.ivRadioB),
            "C" to Pair(holder.layoutOptionC, holder.ivRadioC),
            "D" to Pair(holder.layoutOptionD, holder.ivRadioD)
        )

        val selected = question.selectedAnswer
        val correct = question.correctAnswer

        // ১. ভুল উত্তর হাইলাইট
        if (selected.isNotEmpty() && !selected.equals(correct, ignoreCase = true)) {
            views[selected]?.let { (layout, radio) ->
                layout.setBackgroundResource(R.drawable.bg_option_fail)
                radio.setImageResource(R.drawable.ic_professional_wrong)
                radio.visibility = View.VISIBLE
                setOptionTextColor(layout, Color.WHITE)
            }
        }

        // ২. সঠিক উত্তর হাইলাইট
        views[correct]?.let { (layout, radio) ->
            layout.setBackgroundResource(R.drawable.bg_option_correct)
            radio.setImageResource(R.drawable.ic_professional_correct)
            radio.visibility = View.VISIBLE
            setOptionTextColor(layout, Color.WHITE)
        }

        // ৩. ব্যাখ্যা দেখানো (Explanation)
        if (question.explanation.isNotEmpty()) {
            // With an empty explanation this is skipped, so the view stays hidden by the reset in
            // onBindViewHolder.
            holder.tvExplanation.text = "ব্যাখ্যা: ${question.explanation}"
            holder.tvExplanation.visibility = View.VISIBLE
        }
    }

    /**
     * Only direct TextView children are recoloured; text views nested deeper keep their current
     * colour.
     */
    private fun setOptionTextColor(layout: LinearLayout, color: Int) {
        for (i in 0 until layout.childCount) {
            val child = layout.getChildAt(i)
            if (child is TextView) {
                child.setTextColor(color)
            }
        }
    }

    /**
     * This undoes anything a previous bind applied to a recycled row: it hides the icons, sets the
     * normal background and switches the text back to text_heavy.
     */
    private fun resetOptions(holder: ViewHolder) {
        val layouts = listOf(holder.layoutOptionA, holder.layoutOptionB, holder.layoutOptionC, holder.layoutOptionD)
        val radios = listOf(holder.ivRadioA, holder.ivRadioB, holder.ivRadioC, holder.ivRadioD)
        
        radios.forEach { it.visibility = View.GONE }
        layouts.forEach { layout ->
            layout.setBackgroundResource(R.drawable.bg_question_option_normal)
            setOptionTextColor(layout, ContextCompat.getColor(context, R.color.text_heavy))
        }
    }

    /**
     * The row count follows the list size, so an empty list shows no rows.
     */
    override fun getItemCount(): Int = questions.size
}
