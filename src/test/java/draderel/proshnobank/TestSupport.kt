package draderel.proshnobank

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

// Shared steps of the tests: data and accounts go in and out through the stand-ins' public calls.

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun db(path: String): DatabaseReference = FirebaseDatabase.getInstance().getReference(path)

/** The data stored at [path], read once as the app reads it. */
fun read(path: String): DataSnapshot {
    var snap: DataSnapshot? = null
    db(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { snap = snapshot }
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return snap!!
}

/** Empties the database and signs out, as a new install against an empty project. */
fun resetServer() {
    db("").removeValue()
    FirebaseAuth.getInstance().signOut()
    idle()
}

fun uniqueEmail(): String = "user${UUID.randomUUID().toString().take(8)}@mail.example"

/** Creates an email/password account and leaves it signed in; returns its uid. */
fun signUp(email: String = uniqueEmail(), password: String = "secret1"): String {
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
    idle()
    return FirebaseAuth.getInstance().currentUser!!.uid
}

/** The last code the auth stand-in "mailed" (written to the log). */
fun mailedCode(): String = ShadowLog.getLogsForTag("AuthStandIn").last().msg.substringAfter("code=")

fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Pulls the screen's list down as a user does: the refresh listener runs. */
fun pullToRefresh(activity: Activity) {
    val layout = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    layout.isRefreshing = true
    (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    idle()
}

/** Refreshes the screen, then leaves it (it is destroyed); returns the screen left. */
fun <T : Activity> refreshAndLeave(screen: ActivityController<T>): T {
    pullToRefresh(screen.get())
    screen.pause().stop().destroy()
    return screen.get()
}

fun itemCount(activity: Activity, listId: Int): Int = activity.findViewById<RecyclerView>(listId).adapter?.itemCount ?: 0
