/*
 * Computes the age between a birth date and a target date and shows it as years, months and days,
 * along with the weekday of birth, the time left until the next birthday, and totals. Each date
 * lives in its own Calendar field. A custom picker dialog edits that Calendar in place when
 * confirmed, then a callback refreshes the date label and sets the selection flag. The calculate
 * button first checks that a birth date was picked and does not fall after the target. Only then
 * does calculateAge read both calendars and fill the result views.
 */
package draderel.proshnobank

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.util.Calendar

class AgeCalculatorActivity : AppCompatActivity() {

    // Calendars
    private val dobCalendar: Calendar = Calendar.getInstance()
    /**
     * Both calendars start at the current instant, time of day included. Picking a date with
     * set(year, month, day) changes only the date and keeps that time of day.
     */
    private val targetCalendar: Calendar = Calendar.getInstance()

    // States
    private var isDobSelected = false
    private var isTargetDateSelected = false

    // UI Elements
    private lateinit var btnBack: ImageView
    private lateinit var btnDob: LinearLayout
    private lateinit var txtDob: TextView
    private lateinit var btnTargetDate: LinearLayout
    private lateinit var txtTargetDate: TextView
    private lateinit var btnCalculate: TextView
    private lateinit var layoutResults: LinearLayout

    // Result TextViews
    private lateinit var txtFinalAge: TextView
    private lateinit var txtDayOfBirth: TextView
    private lateinit var txtNextBirthday: TextView
    private lateinit var txtTotalYears: TextView
    private lateinit var txtTotalMonths: TextView
    private lateinit var txtTotalWeeks: TextView
    private lateinit var txtTotalDays: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#1E1E1E"))
        )
        setContentView(R.layout.activity_age_calculator)

        window.navigationBarColor = Color.parseColor("#1E1E1E")

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.ageCalculatorMain)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Bind UI
        btnBack = findViewById(R.id.btnBack)
        btnDob = findViewById(R.id.btnDob)
        txtDob = findViewById(R.id.txtDob)
        btnTargetDate = findViewById(R.id.btnTargetDate)
        txtTargetDate = findViewById(R.id.txtTargetDate)
        btnCalculate = findViewById(R.id.btnCalculate)
        layoutResults = findViewById(R.id.layoutResults)

        // Result TextViews
        txtFinalAge = findViewById(R.id.txtFinalAge)
        txtDayOfBirth = findViewById(R.id.txtDayOfBirth)
        txtNextBirthday = findViewById(R.id.txtNextBirthday)
        txtTotalYears = findViewById(R.id.txtTotalYears)
        txtTotalMonths = findViewById(R.id.txtTotalMonths)
        txtTotalWeeks = findViewById(R.id.txtTotalWeeks)
        txtTotalDays = findViewById(R.id.txtTotalDays)

        // Target Date Default Setup
        updateDateText(targetCalendar, txtTargetDate)
        // The target defaults to today and is shown at once, so only the birth date has to be
        // picked before calculating.
        isTargetDateSelected = true

        // Listeners
        btnBack.setOnClickListener { finish() }

        btnDob.setOnClickListener {
            showDatePicker(dobCalendar) { updateDateText(dobCalendar, txtDob); isDobSelected = true }
        }

        btnTargetDate.setOnClickListener {
            showDatePicker(targetCalendar) { updateDateText(targetCalendar, txtTargetDate); isTargetDateSelected = true }
        }

        btnCalculate.setOnClickListener {
            if (!isDobSelected) {
                Toast.makeText(this, "অনুগ্রহ করে আপনার জন্ম তারিখ সিলেক্ট করুন!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // after() compares full instants, so a birth date on the same day as the target passes
            // this check.
            if (dobCalendar.after(targetCalendar)) {
                Toast.makeText(this, "জন্ম তারিখ নির্দিষ্ট তারিখের চেয়ে বড় হতে পারে না!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            calculateAge()
        }
    }

    /**
     * Confirming writes the picked date straight into the given Calendar and then runs the
     * callback. Cancelling leaves both untouched.
     */
    private fun showDatePicker(calendar: Calendar, onDateSelected: () -> Unit) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_custom_date_picker)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val npDay = dialog.findViewById<NumberPicker>(R.id.npDay)
        val npMonth = dialog.findViewById<NumberPicker>(R.id.npMonth)
        val npYear = dialog.findViewById<NumberPicker>(R.id.npYear)
        val btnCancel = dialog.findViewById<TextView>(R.id.btnDialogCancel)
        val btnConfirm = dialog.findViewById<TextView>(R.id.btnDialogConfirm)

        // Year
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        npYear.minValue = 1900
        npYear.maxValue = currentYear + 10 // ভবিষ্যতের তারিখ নেওয়ার জন্য ১০ বছর বাড়তি
        npYear.value = calendar.get(Calendar.YEAR)

        // Month (Bengali Names)
        val monthsBengali = arrayOf("জানুয়ারি", "ফেব্রুয়ারি", "মার্চ", "এপ্রিল", "মে", "জুন", "জুলাই", "আগস্ট", "সেপ্টেম্বর", "অক্টোবর", "নভেম্বর", "ডিসেম্বর")
        npMonth.minValue = 1
        npMonth.maxValue = 12
        npMonth.displayedValues = monthsBengali
        // NumberPicker months run from 1 to 12, while Calendar.MONTH runs from 0 to 11. That is
        // why 1 is added here and subtracted again on confirm.
        npMonth.value = calendar.get(Calendar.MONTH) + 1

        // Day and Dynamic Logic
        updateMaxDays(npYear, npMonth, npDay)
        npDay.value = calendar.get(Calendar.DAY_OF_MONTH)

        // When a month or year change shortens the month, lowering the day maximum also pulls a
        // larger selected day down. For example, 31 March changed to February 2023 becomes 28.
        npMonth.setOnValueChangedListener { _, _, _ -> updateMaxDays(npYear, npMonth, npDay) }
        npYear.setOnValueChangedListener { _, _, _ -> updateMaxDays(npYear, npMonth, npDay) }

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            calendar.set(npYear.value, npMonth.value - 1, npDay.value)
            onDateSelected()
            dialog.dismiss()
        }

        dialog.show()
        // The dialog window is sized to 85% of the screen width after show(). On a 1080 px wide
        // screen that gives 918 px.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Reads the length of the picked month from a temporary calendar. For example, February 2024
     * gives 29 days, which becomes the day picker's maximum.
     */
    private fun updateMaxDays(npYear: NumberPicker, npMonth: NumberPicker, npDay: NumberPicker) {
        val tempCal = Calendar.getInstance().apply {
            // Start from day 1 so a short month does not roll over into the next one
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.YEAR, npYear.value)
            set(Calendar.MONTH, npMonth.value - 1)
        }
        val maxDays = tempCal.getActualMaximum(Calendar.DAY_OF_MONTH)
        npDay.minValue = 1
        npDay.maxValue = maxDays
    }

    /**
     * A date is formatted as day - month - year with a 1-based month, such as 5 - 3 - 2024. The
     * text color is set to text_dark.
     */
    private fun updateDateText(calendar: Calendar, textView: TextView) {
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val month = calendar.get(Calendar.MONTH) + 1
        val year = calendar.get(Calendar.YEAR)
        textView.text = "$day - $month - $year"
        textView.setTextColor(resources.getColor(R.color.text_dark, null))
    }

    private fun calculateAge() {
        // --- ১. বয়স ক্যালকুলেশন ---
        var years = targetCalendar.get(Calendar.YEAR) - dobCalendar.get(Calendar.YEAR)
        // The first pass takes plain field differences, and the borrow steps below fix any
        // negative parts.
        var months = targetCalendar.get(Calendar.MONTH) - dobCalendar.get(Calendar.MONTH)
        var days = targetCalendar.get(Calendar.DAY_OF_MONTH) - dobCalendar.get(Calendar.DAY_OF_MONTH)

        // Borrow days
        if (days < 0) {
            // Days are borrowed from the month before the target month. With a birth date of 20
            // January and a target of 5 March in a non-leap year: days = 5 - 20 = -15, then + 28
            // (February) = 13, and months = 2 - 1 = 1. A birth day past that month's end borrows
            // its own day instead, so 31 January to 1 March gives 1 day.
            val tempCal = targetCalendar.clone() as Calendar
            tempCal.add(Calendar.MONTH, -1)
            days += maxOf(tempCal.getActualMaximum(Calendar.DAY_OF_MONTH), dobCalendar.get(Calendar.DAY_OF_MONTH))
            months--
        }
        // Borrow months
        if (months < 0) {
            // For example, a birth month of November and a target month of February give 1 - 10 =
            // -9 months. That becomes 3 months, and one year is taken off.
            months += 12
            years--
        }

        txtFinalAge.text = "$years বছর, $months মাস, $days দিন"

        // --- ২. জন্মবার (Day of Week) ---
        val dayNames = arrayOf("রবিবার", "সোমবার", "মঙ্গলবার", "বুধবার", "বৃহস্পতিবার", "শুক্রবার", "শনিবার")
        val dayOfWeek = dobCalendar.get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, and the name array starts at Sunday, hence the
        // offset of 1.
        txtDayOfBirth.text = "জন্মবার: ${dayNames[dayOfWeek - 1]}"

        // --- ৩. পরবর্তী জন্মদিন ---
        val nextBday = Calendar.getInstance().apply { time = dobCalendar.time }
        // Moves the birth date into the target's year. In a non-leap year, a 29 February birthday
        // normalizes to 1 March when the calendar is next read.
        nextBday.set(Calendar.YEAR, targetCalendar.get(Calendar.YEAR))

        // যদি এবারের জন্মদিন চলে গেয়ে থাকে, তবে আগামী বছরের তারিখ বানাবে
        if (nextBday.before(targetCalendar) || nextBday == targetCalendar) {
            // A birthday on or before the target in this year is moved to the following year, so
            // nextBday always lies after the target.
            nextBday.add(Calendar.YEAR, 1)
        }

        var bdayMonths = nextBday.get(Calendar.MONTH) - targetCalendar.get(Calendar.MONTH)
        var bdayDays = nextBday.get(Calendar.DAY_OF_MONTH) - targetCalendar.get(Calendar.DAY_OF_MONTH)

        // This uses the same borrowing as the age. For a target of 10 October and a birthday on 5
        // January: days = 5 - 10 = -5, and adding December's 31 gives 26. Months = 0 - 9 - 1 =
        // -10, which wraps to 2.
        if (bdayDays < 0) {
            val tempCal = nextBday.clone() as Calendar
            tempCal.add(Calendar.MONTH, -1)
            bdayDays += maxOf(tempCal.getActualMaximum(Calendar.DAY_OF_MONTH), targetCalendar.get(Calendar.DAY_OF_MONTH))
            bdayMonths--
        }
        // Since nextBday is less than a year ahead, only the month count needs wrapping and no
        // year count is kept.
        if (bdayMonths < 0) bdayMonths += 12

        // A birthday that falls on the target date was pushed a full year ahead above. It
        // therefore arrives here as 0 months and 0 days.
        txtNextBirthday.text = if (bdayMonths == 0 && bdayDays == 0) {
            "আজই আপনার শুভ জন্মদিন! 🎉🎂"
        } else {
            "$bdayMonths মাস, $bdayDays দিন পর"
        }

        // --- ৪. অন্যান্য ক্যালকুলেশন ---
        val differenceInMillis = targetCalendar.timeInMillis - dobCalendar.timeInMillis
        // Whole days come from millisecond difference with truncating division, so 10 days and 23
        // hours counts as 10. Weeks truncate the same way, so 20 days gives 2.
        val totalDays = differenceInMillis / (1000 * 60 * 60 * 24)
        val totalWeeks = totalDays / 7
        // Total months come from the borrowed calendar difference, not from milliseconds. For
        // example, 25 years and 4 months gives 304.
        val totalMonths = (years * 12) + months

        txtTotalYears.text = "$years বছর"
        txtTotalMonths.text = "$totalMonths মাস"
        txtTotalWeeks.text = "$totalWeeks সপ্তাহ"
        txtTotalDays.text = "$totalDays দিন"

        // The results section is shown here after a calculation succeeds. Later runs overwrite the
        // same views.
        layoutResults.visibility = View.VISIBLE
    }
}
