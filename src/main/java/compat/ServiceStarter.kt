package compat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

/**
 * The API 26+ calls of the voice service: its one call notification channel, the builder on it,
 * the foreground start, and the steps before that channel and before picture-in-picture.
 */
object ServiceStarter {
    const val CALL_CHANNEL_ID = "voice_call"

    fun findCallChannel(manager: NotificationManager): NotificationChannel? =
        manager.getNotificationChannel(CALL_CHANNEL_ID)

    // Called just before the call channel is built; nothing needs readying there.
    fun beforeCallChannel() {}

    fun newCallChannel() =
        NotificationChannel(CALL_CHANNEL_ID, "المكالمات الصوتية", NotificationManager.IMPORTANCE_LOW)

    fun prepareChannel(channel: NotificationChannel) {
        channel.description = "الصوت أثناء وجودك في غرفة"
        channel.setShowBadge(false)
    }

    // A call in progress makes no sound or vibration of its own.
    fun tuneChannel(channel: NotificationChannel) {
        channel.setSound(null, null)
        channel.enableVibration(false)
    }

    fun newCallNotificationBuilder(context: Context) = Notification.Builder(context, CALL_CHANNEL_ID)

    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }

    // Picture-in-picture needs nothing readied before entry on the levels this app runs on.
    fun preparePictureInPicture() {}
}
