// Stand-in for Firebase Cloud Functions (com.google.firebase.functions), not served here: it runs
// in-process the app's two callable functions, which are not in this repository.
// requestPasswordResetOtp {email} mails a 6-digit code for a known account (logged like the
// auth stand-in's mail); verifyOtpAndResetPassword {email, otp, newPassword} sets that account's
// password when the code is the last one mailed to it and still unused. Any other name fails.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.mailCode
import com.google.firebase.auth.onMainLooper
import java.util.Locale
import kotlin.random.Random

class FirebaseFunctions private constructor() {

    // The last unused code mailed to each lower-cased email.
    private val codes = HashMap<String, String>()

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(this, name)

    internal fun run(name: String, data: Any?): Any? {
        val args = data as? Map<*, *> ?: emptyMap<Any?, Any?>()
        val email = (args["email"] as? String)?.trim()?.lowercase(Locale.ROOT)
        if (name != REQUEST_OTP && name != VERIFY_OTP) throw Exception("NOT_FOUND: no function named $name")
        if (email.isNullOrEmpty()) throw Exception("INVALID_ARGUMENT: email is required")
        val auth = FirebaseAuth.getInstance()
        if (!auth.hasAccount(email)) throw Exception("NOT_FOUND: there is no account with this email address")
        if (name == REQUEST_OTP) {
            val code = Random.nextInt(1_000_000).toString().padStart(6, '0')
            codes[email] = code
            mailCode(email, "otp", code)
        } else {
            val otp = args["otp"] as? String
            if (otp == null || codes[email] != otp) throw Exception("INVALID_ARGUMENT: the OTP is wrong or already used")
            auth.setPassword(email, args["newPassword"] as? String ?: "")
            codes.remove(email)
        }
        return mapOf("success" to true)
    }

    companion object {
        private const val REQUEST_OTP = "requestPasswordResetOtp"
        private const val VERIFY_OTP = "verifyOtpAndResetPassword"
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = instance
    }
}

class HttpsCallableReference internal constructor(
    private val functions: FirebaseFunctions,
    private val name: String
) {
    fun call(data: Any?): Task<HttpsCallableResult> = onMainLooper {
        HttpsCallableResult(functions.run(name, data))
    }
}

class HttpsCallableResult internal constructor(val data: Any?)
