/*
 * Receives Firebase Cloud Messaging messages and turns each one into a system notification.
 * onMessageReceived picks the title, body and image URL, preferring the notification payload over
 * the data payload, then calls showNotification. showNotification makes sure the channel exists
 * and builds a notification that opens NotificationActivity. It downloads the image through
 * getBitmapFromUrl and adds a big-picture style when that succeeds, then posts the notification
 * unless the notification permission is missing.
 */
package draderel.proshnobank

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Logs only that a token arrived, not its value; the token is not kept anywhere here.
        Log.d("FCMToken", "Refreshed token received")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("FCMMessage", "From: ${remoteMessage.from}")

        // Check if message contains a notification payload.
        var finalImageUrl: String? = remoteMessage.notification?.imageUrl?.toString()
        
        // If not in notification payload, check data payload
        if (finalImageUrl == null) {
            // Image URL order is the notification image first, then the data key image, then
            // imageUrl; the result is null if none is set.
            finalImageUrl = remoteMessage.data["image"] ?: remoteMessage.data["imageUrl"]
        }

        // Default title, used when neither payload supplies one.
        var title = "নতুন বিজ্ঞপ্তি"
        var messageBody = ""

        // A message with neither a notification payload nor any data entries shows nothing.
        if (remoteMessage.notification != null) {
            title = remoteMessage.notification!!.title ?: title
            messageBody = remoteMessage.notification!!.body ?: ""
            showNotification(title, messageBody, finalImageUrl)
        } else if (remoteMessage.data.isNotEmpty()) {
            title = remoteMessage.data["title"] ?: title
            // The body falls back from body to desc to an empty string.
            messageBody = remoteMessage.data["body"] ?: remoteMessage.data["desc"] ?: ""
            showNotification(title, messageBody, finalImageUrl)
        }
    }

    /**
     * Returns null for an empty URL, for any connection or read exception, or for a stream
     * BitmapFactory cannot decode, and the finally block closes the connection in every case. The
     * call is synchronous, so the caller waits for the whole download.
     */
    private fun getBitmapFromUrl(urlStr: String?): Bitmap? {
        if (urlStr.isNullOrEmpty()) return null
        var bitmap: Bitmap? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input: InputStream = connection.inputStream
            bitmap = input.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            connection?.disconnect()
        }
        return bitmap
    }

    private fun showNotification(title: String, messageBody: String, imageUrl: String? = null) {

        val channelId = "draderel_channel_id"

        // These two flags start NotificationActivity in a new task after clearing any existing
        // task.
        val intent = Intent(this, NotificationActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent; FLAG_IMMUTABLE is required on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Create notification channel (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val name = "Job MCQ Notifications"
            val descriptionText = "Notifications from ProshnoBank"
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            // Creating a channel that already exists does not reset its importance, so this runs
            // on every message without overriding settings the user changed.
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = descriptionText

            val manager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            manager.createNotificationChannel(channel)
        }

        // The launcher icon is shown as the large icon while the notification is collapsed.
        val largeIconBitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification_status_bar)
            .setLargeIcon(largeIconBitmap)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val downloadedBitmap = getBitmapFromUrl(imageUrl)
        if (downloadedBitmap != null) {
            // BigPictureStyle is added only when the download succeeded; otherwise a plain text
            // notification is posted. The null is cast to Bitmap to choose that overload of
            // bigLargeIcon.
            builder
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(downloadedBitmap)
                        .bigLargeIcon(null as Bitmap?) // Set to hide large icon when expanded
                )
        }


        val notificationManager = NotificationManagerCompat.from(this)

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                // On Android 13 and later, if POST_NOTIFICATIONS is not granted, the method
                // returns quietly and the message is dropped.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The user hasn't granted permission yet.
                    return
                }
            }

            // Uses the low 32 bits of the millisecond clock, so notifications posted at different
            // milliseconds usually get different ids and stack instead of replacing one another.
            val notificationId = System.currentTimeMillis().toInt()

            // A SecurityException from notify is caught below and only printed.
            notificationManager.notify(notificationId, builder.build())

        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }
}
