/*
 * Drives AgeCalculatorActivity under Robolectric through its own date-picker dialogs and checks
 * the validation toasts and computed age texts. pick opens the dialog behind a button, sets the
 * year, month and day pickers, confirms, and requires the dialog to close. The single test walks
 * the cases in order, so each pick replaces only the date it names and keeps the other one from
 * earlier steps.
 */
package draderel.proshnobank

import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AgeCalculatorActivityTest {

    private fun text(a: AgeCalculatorActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Picks a date in the custom picker that [button] opens and confirms it. */
    private fun pick(a: AgeCalculatorActivity, button: Int, day: Int, month: Int, year: Int) {
        a.findViewById<View>(button).performClick()
        // The latest dialog is the one the click just showed.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<NumberPicker>(R.id.npYear).value = year
        dialog.findViewById<NumberPicker>(R.id.npMonth).value = month
        dialog.findViewById<NumberPicker>(R.id.npDay).value = day
        dialog.findViewById<View>(R.id.btnDialogConfirm).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun chosenDatesGiveTheAgeAndItsTotals() {
        val a = Robolectric.buildActivity(AgeCalculatorActivity::class.java).setup().get()
        val results = a.findViewById<View>(R.id.layoutResults)
        // With no birth date chosen, Calculate only shows a toast and keeps the results hidden.
        a.findViewById<View>(R.id.btnCalculate).performClick()
        assertEquals("অনুগ্রহ করে আপনার জন্ম তারিখ সিলেক্ট করুন!", latestToast())
        assertEquals(View.GONE, results.visibility)

        // A birth date later than the target date is refused the same way.
        pick(a, R.id.btnTargetDate, 20, 1, 2024)
        pick(a, R.id.btnDob, 25, 3, 2024)
        a.findViewById<View>(R.id.btnCalculate).performClick()
        assertEquals("জন্ম তারিখ নির্দিষ্ট তারিখের চেয়ে বড় হতে পারে না!", latestToast())
        assertEquals(View.GONE, results.visibility)

        pick(a, R.id.btnDob, 25, 3, 2000)
        assertEquals("25 - 3 - 2000", text(a, R.id.txtDob))
        assertEquals("20 - 1 - 2024", text(a, R.id.txtTargetDate))
        // Worked: from the birth day, 23 whole years, then 9 months, then 26 days reach the
        // target. The totals are 23 × 12 + 9 = 285 months, 8701 days and 8701 ÷ 7 = 1243 whole
        // weeks. The next birthday falls 2 months and 5 days after the target.
        a.findViewById<View>(R.id.btnCalculate).performClick()
        assertEquals(View.VISIBLE, results.visibility)
        assertEquals("23 বছর, 9 মাস, 26 দিন", text(a, R.id.txtFinalAge))
        assertEquals("জন্মবার: শনিবার", text(a, R.id.txtDayOfBirth))
        assertEquals("2 মাস, 5 দিন পর", text(a, R.id.txtNextBirthday))
        assertEquals(listOf("23 বছর", "285 মাস", "1243 সপ্তাহ", "8701 দিন"),
            listOf(R.id.txtTotalYears, R.id.txtTotalMonths, R.id.txtTotalWeeks, R.id.txtTotalDays).map { text(a, it) })

        // A day borrowed across a short month, as calendar arithmetic counts it
        pick(a, R.id.btnTargetDate, 1, 3, 2023)
        // Stepping whole months from day 31 lands on the last day of February, leaving 1 day, so
        // the total is 23 × 12 + 1 = 277 months.
        pick(a, R.id.btnDob, 31, 1, 2000)
        a.findViewById<View>(R.id.btnCalculate).performClick()
        assertEquals("23 বছর, 1 মাস, 1 দিন", text(a, R.id.txtFinalAge))
        assertEquals("277 মাস", text(a, R.id.txtTotalMonths))
        // The same clamping applies to the next birthday: counted from a target on the 31st, one
        // month ends at the end of February, and 1 more day reaches the birthday on the 1st.
        pick(a, R.id.btnDob, 1, 3, 2000)
        pick(a, R.id.btnTargetDate, 31, 1, 2023)
        a.findViewById<View>(R.id.btnCalculate).performClick()
        assertEquals("1 মাস, 1 দিন পর", text(a, R.id.txtNextBirthday))
    }
}
