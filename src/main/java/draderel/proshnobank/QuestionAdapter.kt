/*
 * Binds a list of four-option questions into RecyclerView cards, in either exam mode or study
 * mode. ListAdapter diffs each submitted list by question id. Each bind first resets the option
 * visuals, then applies the card highlight, the exam badge, the mode-specific controls, the answer
 * visuals and the favorite icons. Taps change one piece of state (the question's selectedAnswer,
 * revealedAnswers, revealedExplanations or favoritesSet) and then call notifyItemChanged, so the
 * row redraws from that state. The reveal sets are keyed by question id and are never cleared
 * here, so they outlast list resubmission while ids stay the same.
 */
package draderel.proshnobank

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

/**
 * isStudyMode is fixed for the adapter's lifetime. onAnswerSelected receives the row position and
 * a letter from "A" to "D". favoritesSet is the caller's own HashSet object, so the adds and
 * removes made by toggleFavorite are visible to whoever passed it in.
 */
class QuestionAdapter(
    private val context: Context,
    private val isStudyMode: Boolean = false,
    private val onAnswerSelected: (Int, String) -> Unit,
    private val onStudyReveal: ((Int) -> Unit)? = null,
    private val favoritesSet: HashSet<String> = hashSetOf()
) : ListAdapter<Question, QuestionAdapter.QuestionViewHolder>(QuestionDiffCallback()) {

    var showAllCorrectAnswers: Boolean = false

    // Stores ids of questions whose answers are revealed in study mode
    val revealedAnswers = mutableSetOf<String>()
    // Stores ids of questions whose explanations are revealed in study mode
    val revealedExplanations = mutableSetOf<String>()

    /**
     * Rows are matched by id. A matched row is rebound only when areContentsTheSame returns false.
     */
    class QuestionDiffCallback : DiffUtil.ItemCallback<Question>() {
        override fun areItemsTheSame(oldItem: Question, newItem: Question): Boolean {
            return oldItem.id == newItem.id
        }

        // Beyond equals, selectedAnswer and isFavorite are compared explicitly, so a change in
        // either one marks the row as changed.
        override fun areContentsTheSame(oldItem: Question, newItem: Question): Boolean {
            return oldItem == newItem && 
                   oldItem.selectedAnswer == newItem.selectedAnswer &&
                   oldItem.isFavorite == newItem.isFavorite
        }
    }

    /**
     * A fresh ArrayList gives ListAdapter a new list reference. submitList ignores a call that
     * passes the same list instance it already holds. The Question elements are still the same
     * objects, not copies.
     */
    fun submitQuestionList(list: List<Question>) {
        submitList(ArrayList(list))
    }

    /**
     * Each view is looked up once when the holder is created, and the reference is reused on every
     * rebind of that recycled view.
     */
    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardQuestionRoot: MaterialCardView = itemView.findViewById(R.id.cardQuestionRoot)
        
        // Exam Info Container
        val layoutExamInfoContainer = itemView.findViewById<View>(R.id.layoutExamInfoContainer)
        val tvExamTitleBadge: TextView = itemView.findViewById(R.id.tvExamTitleBadge)
        val btnViewExam: View = itemView.findViewById(R.id.btnViewExam)

        // Question Title
        val tvQuestionTitle: TextView =
            itemView.findViewById(R.id.tvQuestionTitle)

        // Option Containers
        val layoutOptionA: LinearLayout =
            itemView.findViewById(R.id.layoutOptionA)
        val tvOptionA: TextView =
            itemView.findViewById(R.id.tvOptionA)
        val ivRadioA: ImageView =
            itemView.findViewById(R.id.ivRadioA)

        val layoutOptionB: LinearLayout =
            itemView.findViewById(R.id.layoutOptionB)
        val tvOptionB: TextView =
            itemView.findViewById(R.id.tvOptionB)
        val ivRadioB: ImageView =
            itemView.findViewById(R.id.ivRadioB)

        val layoutOptionC: LinearLayout =
            itemView.findViewById(R.id.layoutOptionC)
        val tvOptionC: TextView =
            itemView.findViewById(R.id.tvOptionC)
        val ivRadioC: ImageView =
            itemView.findViewById(R.id.ivRadioC)

        val layoutOptionD: LinearLayout =
            itemView.findViewById(R.id.layoutOptionD)
        val tvOptionD: TextView =
            itemView.findViewById(R.id.tvOptionD)
        val ivRadioD: ImageView =
            itemView.findViewById(R.id.ivRadioD)

        // Study Mode Elements
        val cvStudyActions: View =
            itemView.findViewById(R.id.cvStudyActions)
        val btnStudyAnswer: TextView =
            itemView.findViewById(R.id.btnStudyAnswer)
        val btnStudyExplanation: TextView =
            itemView.findViewById(R.id.btnStudyExplanation)
        val btnStudyBookmark: View =
            itemView.findViewById(R.id.btnStudyBookmark)
        val ivStudyBookmark: ImageView =
            itemView.findViewById(R.id.ivStudyBookmark)
        val tvExplanation: TextView =
            itemView.findViewById(R.id.tvExplanation)
            
        // Exam Mode Elements
        val ivHelpQuestion: ImageView =
            itemView.findViewById(R.id.ivHelpQuestion)
        val ivLikeQuestion: ImageView =
            itemView.findViewById(R.id.ivLikeQuestion)
    }

    /**
     * The parent supplies layout params, and attachToRoot stays false because RecyclerView
     * attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_question, parent, false)
        return QuestionViewHolder(view)
    }

    /**
     * Views are recycled, so every bind must set each visibility, color and listener it relies on.
     * Otherwise the state of the row that used this holder before would show through.
     */
    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        val question = getItem(position)

        // Highlight styling
        if (question.isHighlighted) {
            holder.cardQuestionRoot.strokeColor = ContextCompat.getColor(context, R.color.primary_green)
            // Stroke width is in dp, converted to pixels and truncated. For example, 3dp at
            // density 2.0 gives 6px, and the 1dp normal stroke at density 1.5 gives 1px.
            holder.cardQuestionRoot.strokeWidth = (3 * context.resources.displayMetrics.density).toInt()
            holder.cardQuestionRoot.setCardBackgroundColor(ContextCompat.getColor(context, R.color.bg_highlight_green))
        } else {
            holder.cardQuestionRoot.strokeColor = ContextCompat.getColor(context, R.color.divider_color)
            holder.cardQuestionRoot.strokeWidth = (1 * context.resources.displayMetrics.density).toInt()
            holder.cardQuestionRoot.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardColor))
        }

        // Exam Info Container Logic
        if (question.examTitle.isNotEmpty() && question.examId.isNotEmpty()) {
            holder.layoutExamInfoContainer.visibility = View.VISIBLE
            holder.tvExamTitleBadge.text = "🏷️ ${question.examTitle}"
            
            // Opens QuestionActivity with the exam id, node name and this question's id as extras.
            holder.btnViewExam.setOnClickListener {
                val intent = Intent(context, QuestionActivity::class.java)
                intent.putExtra("EXAM_ID", question.examId)
                intent.putExtra("NODE_NAME", question.nodeName)
                intent.putExtra("TARGET_QUESTION_ID", question.id)
                context.startActivity(intent)
            }
        } else {
            holder.layoutExamInfoContainer.visibility = View.GONE
        }

        // Bind text values
        holder.tvQuestionTitle.text = "${position + 1}. ${question.question}"
        holder.tvOptionA.text = "ক. ${question.optionA}"
        holder.tvOptionB.text = "খ. ${question.optionB}"
        holder.tvOptionC.text = "গ. ${question.optionC}"
        holder.tvOptionD.text = "ঘ. ${question.optionD}"

        // Reset visuals
        resetOptionState(holder)

        // Control Study Mode UI elements
        if (isStudyMode) {
            // The answer button color is first reset to the medium tone and is then raised to
            // result_pass below if needed. The exam-mode heart is hidden because the study card
            // has its own bookmark.
            holder.cvStudyActions.visibility = View.VISIBLE
            holder.btnStudyAnswer.setTextColor(
                ContextCompat.getColor(context, R.color.text_medium)
            )
            holder.ivLikeQuestion.visibility = View.GONE

            // Set UI state for Answer button
            if (revealedAnswers.contains(question.id) || question.selectedAnswer.isNotEmpty()) {
                // Turns green once the answer is revealed or an option has been picked, since
                // either way the correct option is shown.
                holder.btnStudyAnswer.setTextColor(
                    ContextCompat.getColor(context, R.color.result_pass) // Success color
                )
            }

            // The listener reads the row's position when tapped, since a row can move without a
            // rebind. Each reveal calls notifyItemChanged, so the row rebinds with the new state.
            // onStudyReveal fires only the first time a question is revealed.
            holder.btnStudyAnswer.setOnClickListener {
                if (!revealedAnswers.contains(question.id)) {
                    revealedAnswers.add(question.id)
                    // The callback runs before the rebind request. Because the id is already in
                    // revealedAnswers, later taps skip this block.
                    onStudyReveal?.invoke(holder.bindingAdapterPosition)
                    notifyItemChanged(holder.bindingAdapterPosition)
                }
            }

            // Explanation logic
            if (revealedExplanations.contains(question.id)) {
                // Visibility and button tint come only from revealedExplanations, so an open
                // explanation stays open after scrolling away and back.
                holder.tvExplanation.visibility = View.VISIBLE
                if (question.explanation.isNotEmpty()) {
                    holder.tvExplanation.text = question.explanation
                } else {
                    holder.tvExplanation.text = "কোনো ব্যাখ্যা নেই।"
                }
                holder.btnStudyExplanation.setTextColor(
                    ContextCompat.getColor(context, R.color.primarySoftColor)
                )
            } else {
                holder.tvExplanation.visibility = View.GONE
                holder.btnStudyExplanation.setTextColor(
                    ContextCompat.getColor(context, R.color.text_medium)
                )
            }

            // Each tap toggles the explanation for this question. When the explanation is empty, a
            // fixed placeholder is shown instead.
            holder.btnStudyExplanation.setOnClickListener {
                if (revealedExplanations.contains(question.id)) {
                    revealedExplanations.remove(question.id)
                } else {
                    revealedExplanations.add(question.id)
                }
                notifyItemChanged(holder.bindingAdapterPosition)
            }

        } else {
            // In exam mode the study card and explanation are hidden. The explanation sets keep
            // their contents but are not read.
            holder.cvStudyActions.visibility = View.GONE
            holder.tvExplanation.visibility = View.GONE
        }

        // Apply option answer states
        val isRevealed = revealedAnswers.contains(question.id)

        // Study mode has three cases. If the answer is neither revealed nor picked, options stay
        // tappable. If it is revealed but not picked, only the correct option is marked. If it is
        // picked, the choice is marked right or wrong and the correct option is marked too. For
        // example, picked "B" with correct "C" gives a red B and a green C.
        if (isStudyMode) {
            if (!isRevealed && question.selectedAnswer.isEmpty()) {
                enableClicks(holder)
            } else {
                applyRevealedAnswerVisuals(holder, question, isOnlyRevealed = isRevealed && question.selectedAnswer.isEmpty())
                disableClicks(holder)
            }
        } else {
            // Exam mode
            if (question.selectedAnswer.isNotEmpty()) {
                // User has answered: display radio button logic
                applySelectedAnswerOnly(holder, question)
                // Exam mode shows only which option was picked, never whether it is correct, and
                // locks the row once answered.
                disableClicks(holder)
            } else {
                // Allow selection while unanswered
                enableClicks(holder)
            }
        }

        // Bookmark state
        val isFavorite = favoritesSet.contains(question.id)
        // Favorite state comes from favoritesSet, not question.isFavorite. Both hearts are set, so
        // whichever one is visible in this mode matches the set.
        if (isFavorite) {
            holder.ivStudyBookmark.setImageResource(R.drawable.ic_heart_favorite_filled)
            holder.ivStudyBookmark.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primaryColor))
            
            holder.ivLikeQuestion.setImageResource(R.drawable.ic_heart_favorite_filled)
            holder.ivLikeQuestion.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primaryColor))
        } else {
            holder.ivStudyBookmark.setImageResource(R.drawable.ic_heart_favorite)
            holder.ivStudyBookmark.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.text_light))

            holder.ivLikeQuestion.setImageResource(R.drawable.ic_heart_favorite)
            holder.ivLikeQuestion.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.text_light))
        }

        // Bookmark toggle
        holder.btnStudyBookmark.setOnClickListener {
            // Both heart controls run the same toggle, reading the row position at tap time rather
            // than at bind time.
            toggleFavorite(holder.bindingAdapterPosition, question)
        }

        holder.ivLikeQuestion.setOnClickListener {
            toggleFavorite(holder.bindingAdapterPosition, question)
        }
    }

    /**
     * With no signed-in user it returns before touching the set or the database, so the heart
     * stays unchanged. The node path is users, then uid, then favorites/questions, then the
     * question id.
     */
    private fun toggleFavorite(position: Int, question: Question) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val favRef = FirebaseDatabase.getInstance().getReference("users").child(uid).child("favorites").child("questions").child(question.id)
        
        // The local set changes first and the database write is started without waiting for its
        // result, so the heart flips on the rebind right away.
        if (favoritesSet.contains(question.id)) {
            favoritesSet.remove(question.id)
            favRef.removeValue()
        } else {
            favoritesSet.add(question.id)
            // Save entire question object
            favRef.setValue(question)
        }
        notifyItemChanged(position)
    }

    /**
     * Each option passes its own fixed letter. The position is read when tapped, because the row
     * may have moved since it was bound.
     */
    private fun enableClicks(holder: QuestionViewHolder) {
        holder.layoutOptionA.setOnClickListener { handleAnswerSelection(holder.bindingAdapterPosition, "A") }
        holder.layoutOptionB.setOnClickListener { handleAnswerSelection(holder.bindingAdapterPosition, "B") }
        holder.layoutOptionC.setOnClickListener { handleAnswerSelection(holder.bindingAdapterPosition, "C") }
        holder.layoutOptionD.setOnClickListener { handleAnswerSelection(holder.bindingAdapterPosition, "D") }

        holder.layoutOptionA.isClickable = true
        holder.layoutOptionB.isClickable = true
        holder.layoutOptionC.isClickable = true
        holder.layoutOptionD.isClickable = true
    }

    /**
     * Clearing a listener does not make a view non-clickable on its own, so isClickable is also
     * set to false to stop the options reacting to touches.
     */
    private fun disableClicks(holder: QuestionViewHolder) {
        holder.layoutOptionA.setOnClickListener(null)
        holder.layoutOptionB.setOnClickListener(null)
        holder.layoutOptionC.setOnClickListener(null)
        holder.layoutOptionD.setOnClickListener(null)

        holder.layoutOptionA.isClickable = false
        holder.layoutOptionB.isClickable = false
        holder.layoutOptionC.isClickable = false
        holder.layoutOptionD.isClickable = false
    }

    /**
     * The chosen option is written into the list's own Question object, not a copy. The list
     * itself is unchanged, so notifyItemChanged is what triggers the rebind. Only the first pick
     * counts: once selectedAnswer is set, later taps are ignored and onAnswerSelected fires once
     * per question. A row that is being removed has no position and ignores the tap.
     */
    private fun handleAnswerSelection(position: Int, selectedOption: String) {
        if (position == RecyclerView.NO_POSITION) return
        val question = getItem(position)
        if (question.selectedAnswer.isEmpty()) {
            question.selectedAnswer = selectedOption
            notifyItemChanged(position)
            onAnswerSelected(position, selectedOption)
        }
    }

    /**
     * Options are looked up by the exact letters "A" to "D". A selectedAnswer or correctAnswer
     * outside those keys finds nothing and leaves every option in its reset style.
     */
    private fun applyRevealedAnswerVisuals(
        holder: QuestionViewHolder,
        question: Question,
        isOnlyRevealed: Boolean = false
    ) {
        val optionsMap = mapOf(
            "A" to Pair(holder.layoutOptionA, holder.ivRadioA),
            "B" to Pair(holder.layoutOptionB, holder.ivRadioB),
            "C" to Pair(holder.layoutOptionC, holder.ivRadioC),
            "D" to Pair(holder.layoutOptionD, holder.ivRadioD)
        )

        // Highlight the user's choice unless the answer was only revealed
        if (!isOnlyRevealed && question.selectedAnswer.isNotEmpty()) {
            val selectedData = optionsMap[question.selectedAnswer]
            if (selectedData != null) {
                // The correctness check ignores case, so a picked "b" matches a correct "B" here.
                // The picked option gets a green background and tick when right, or a red
                // background and cross when wrong.
                val isCorrect = question.selectedAnswer.equals(question.correctAnswer, ignoreCase = true)
                if (isCorrect) {
                    selectedData.first.setBackgroundResource(R.drawable.bg_option_correct)
                    selectedData.second.setImageResource(R.drawable.ic_professional_correct)
                    selectedData.second.visibility = View.VISIBLE
                    setOptionTextColor(selectedData.first, Color.WHITE)
                } else {
                    selectedData.first.setBackgroundResource(R.drawable.bg_option_fail)
                    selectedData.second.setImageResource(R.drawable.ic_professional_wrong)
                    selectedData.second.visibility = View.VISIBLE
                    setOptionTextColor(selectedData.first, Color.WHITE)
                }
            }
        }

        // Always highlight actual correct answer
        val correctData = optionsMap[question.correctAnswer]
        // This runs after the user's choice is painted. When the choice is correct, the same
        // option is painted green twice with an identical result.
        if (correctData != null) {
            correctData.first.setBackgroundResource(R.drawable.bg_option_correct)
            correctData.second.setImageResource(R.drawable.ic_professional_correct)
            correctData.second.visibility = View.VISIBLE
            setOptionTextColor(correctData.first, Color.WHITE)
        }
    }

    /**
     * Uses the neutral selected background with a checked radio icon, so nothing is revealed about
     * correctness.
     */
    private fun applySelectedAnswerOnly(holder: QuestionViewHolder, question: Question) {
        val optionsMap = mapOf(
            "A" to Pair(holder.layoutOptionA, holder.ivRadioA),
            "B" to Pair(holder.layoutOptionB, holder.ivRadioB),
            "C" to Pair(holder.layoutOptionC, holder.ivRadioC),
            "D" to Pair(holder.layoutOptionD, holder.ivRadioD)
        )

        val selectedData = optionsMap[question.selectedAnswer]
        if (selectedData != null) {
            selectedData.first.setBackgroundResource(R.drawable.bg_question_option_selected)
            selectedData.second.setImageResource(R.drawable.ic_radio_checked)
            selectedData.second.visibility = View.VISIBLE
            setOptionTextColor(selectedData.first, Color.WHITE)
        }
    }

    /**
     * Only direct TextView children are recolored. Text nested deeper inside the option layout
     * keeps its own color.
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
     * Must run before any answer visuals are applied in a bind, because a recycled holder may
     * still carry another row's green, red or selected styling and visible icons.
     */
    private fun resetOptionState(holder: QuestionViewHolder) {
        // Hide radio icons
        holder.ivRadioA.visibility = View.GONE
        holder.ivRadioB.visibility = View.GONE
        holder.ivRadioC.visibility = View.GONE
        holder.ivRadioD.visibility = View.GONE

        // Reset card backgrounds
        holder.layoutOptionA.setBackgroundResource(R.drawable.bg_question_option_normal)
        holder.layoutOptionB.setBackgroundResource(R.drawable.bg_question_option_normal)
        holder.layoutOptionC.setBackgroundResource(R.drawable.bg_question_option_normal)
        holder.layoutOptionD.setBackgroundResource(R.drawable.bg_question_option_normal)

        // Reset text colors
        val normalTextColor = ContextCompat.getColor(context, R.color.text_medium)
        setOptionTextColor(holder.layoutOptionA, normalTextColor)
        setOptionTextColor(holder.layoutOptionB, normalTextColor)
        setOptionTextColor(holder.layoutOptionC, normalTextColor)
        setOptionTextColor(holder.layoutOptionD, normalTextColor)
    }
}
