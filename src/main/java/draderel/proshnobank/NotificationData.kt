/*
 * Holds one notification row's text, type, read flag and optional image.
 */
package draderel.proshnobank

data class NotificationData(val id: String, val title: String, val desc: String, val time: String, val type: String, var isRead: Boolean = false, val imageUrl: String? = null)
