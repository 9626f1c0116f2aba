/*
 * Runs voice audio as a foreground service. onCreate makes sure the call notification channel
 * exists on API 26+. Each onStartCommand takes a partial wake lock once, builds an ongoing call
 * notification titled from the room_name extra, and promotes the service with a media playback
 * type, adding the microphone type when RECORD_AUDIO is granted. The wake lock is the only state
 * shared across starts and is released in onDestroy. If promotion is refused, the service stops
 * itself.
 */
package com.priletec.user

import compat.ServiceStarter

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

/**
 * Foreground service that keeps voice audio running while the app is in the
 * background, with an ongoing notification that leads back to the app.
 */
class VoiceForegroundService : Service() {
  /**
   * Created on the first start only and null again after onDestroy.
   */
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Notification channels only exist from API 26, so older versions skip this block.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      // Creates the call notification channel if it does not exist yet.
      if (ServiceStarter.findCallChannel(manager) == null) {
        ServiceStarter.beforeCallChannel()
        val channel = ServiceStarter.newCallChannel()
        // ServiceStarter configures the channel before it is registered, because most channel
        // settings are fixed once created.
        ServiceStarter.prepareChannel(channel)
        ServiceStarter.tuneChannel(channel)
        manager.createNotificationChannel(channel)
      }
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A missing intent or extra gives an empty room name, which selects the generic title below.
    val callRoom = intent?.getStringExtra("room_name").orEmpty()
    // Later starts reuse the lock already held rather than acquiring another.
    if (wakeLock == null) {
      val power = getSystemService(POWER_SERVICE) as PowerManager
      // Partial wake lock: keeps the CPU running, the screen may turn off.
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SampleApp:VoiceRoom")
        .apply {
          // With reference counting off, a single release in onDestroy frees the lock; the timeout
          // is 6*60*60*1000 = 21,600,000 ms.
          setReferenceCounted(false)
          // Released automatically after six hours.
          acquire(6 * 60 * 60 * 1000L)
        }
    }

    // Tapping the notification brings the app back to the front.
    val launch = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      // SINGLE_TOP plus REORDER_TO_FRONT bring the existing activity forward instead of stacking a
      // new one.
      setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }
    // FLAG_UPDATE_CURRENT refreshes the existing pending intent for request code 0 on each start,
    // and IMMUTABLE is required from API 31.
    val openApp = PendingIntent.getActivity(
      this, 0, launch,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // Blank names, including whitespace only, get the generic title; any other name is inserted
    // into the second title.
    val title = if (callRoom.isBlank()) "مكالمة صوتية جارية" else "جاري الاتصال بـ $callRoom"
    // API 26+ needs a builder tied to the call channel, supplied by ServiceStarter; older versions
    // use the channel-less constructor.
    val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ServiceStarter.newCallNotificationBuilder(this)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    })
      .setContentTitle(title)
      .setContentText("الصوت يعمل في الخلفية — اضغط للعودة")
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentIntent(openApp)
      .setOngoing(true)
      .setShowWhen(false)
      .setCategory(Notification.CATEGORY_CALL)
      .build()

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The microphone type is declared only when recording is permitted.
        val hasMic = androidx.core.content.ContextCompat.checkSelfPermission(
          this, android.Manifest.permission.RECORD_AUDIO
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // Example: without RECORD_AUDIO only MEDIA_PLAYBACK is declared, so the service still
        // starts but without microphone access in the background.
        val serviceType = if (hasMic) {
          android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
          android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        }
        // Both branches use the same notification ID, so every later start replaces the same
        // notification instead of adding another.
        startForeground(SERVICE_NOTIFICATION_ID, notification, serviceType)
      } else {
        startForeground(SERVICE_NOTIFICATION_ID, notification)
      }
    } catch (exception: Exception) {
      // If the system refuses the foreground start, stop instead of crashing.
      Log.w(TAG, "startForeground refused: ${exception.message}")
      stopSelf()
    }
    // NOT_STICKY: if the process is killed, the system does not recreate the service until another
    // start arrives.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Checked with isHeld because the six-hour timeout may already have released the lock.
    wakeLock?.let { if (it.isHeld) it.release() }
    wakeLock = null
    super.onDestroy()
  }

  companion object {
    private const val TAG = "VoiceForegroundService"
    private const val SERVICE_NOTIFICATION_ID = 4711
  }
}
