/*
 * Drives MainActivity's voice foreground channel as Dart. It covers starting and stopping the call
 * service with its notification, channel, foreground types and wake lock. It also covers
 * picture-in-picture on request and on leaving, and the battery optimization screens. The system
 * does not run the service here: startedService builds it from the intent the app last asked to
 * start. So each test calls the channel first and then creates and starts that service itself.
 */
package com.priletec.user

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.PowerManager
import android.provider.Settings
import compat.ServiceStarter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class VoiceForegroundTest {
  private val app = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = app.get()
  private val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
  private val voice = "priletec/voice_foreground"

  /** Starts the service that the app asked the system for. */
  private fun startedService() = Robolectric
    .buildService(VoiceForegroundService::class.java, shadowOf(activity.application).nextStartedService).create()

  @Test
  fun startRunsTheServiceInTheForegroundTitledWithTheRoomAndStopEndsIt() {
    // With both permissions granted, start answers true and the service later adds the microphone
    // type.
    shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
    assertEquals(true, dart.call(voice, "hasNotificationPermission").value)
    assertEquals(true, dart.call(voice, "start", mapOf("roomName" to "غرفة 7")).value)
    // Start id 1 runs onStartCommand, which builds the call channel and goes foreground.
    val service = startedService().startCommand(0, 1)
    val shadow = shadowOf(service.get())
    val notification = shadow.lastForegroundNotification
    // The title is a fixed prefix followed by the room name as sent.
    assertEquals("جاري الاتصال بـ غرفة 7", notification.extras.getString(Notification.EXTRA_TITLE))
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(ServiceStarter.CALL_CHANNEL_ID, notification.channelId)
    // Media playback plus microphone; the microphone type depends on the RECORD_AUDIO grant, as
    // the next test shows.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.get().foregroundServiceType)
    val channels = (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels
    // Exactly one channel exists, the call channel from ServiceStarter, at low importance.
    assertEquals(listOf(ServiceStarter.CALL_CHANNEL_ID), channels.map { it.id })
    assertEquals(NotificationManager.IMPORTANCE_LOW, channels[0].importance)
    // The service holds a wake lock while running, and destroying it releases the lock.
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)

    assertEquals(true, dart.call(voice, "stop").value)
    // stop only asks the system to stop the service, so the test destroys it itself.
    assertEquals(VoiceForegroundService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
    service.destroy()
    assertFalse(lock.isHeld)
  }

  @Test
  fun blankRoomGetsTheGenericTitleAndNoMicrophoneWithoutRecordAudio() {
    assertEquals(false, dart.call(voice, "hasNotificationPermission").value)
    // Without notification permission, start answers false but still asks for the service. A blank
    // room name then gives the generic title.
    assertEquals(false, dart.call(voice, "start", mapOf("roomName" to "  ")).value)
    val service = startedService().startCommand(0, 1).get()
    val shadow = shadowOf(service)
    assertEquals("مكالمة صوتية جارية", shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    // Without RECORD_AUDIO, only the media playback type is used.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.foregroundServiceType)
    // The service keeps running with these types.
    assertFalse(shadow.isStoppedBySelf)
  }

  @Test
  fun refusedForegroundStartStopsTheService() {
    dart.call(voice, "start", mapOf("roomName" to "غرفة"))
    val service = startedService()
    // Once startForeground throws, the service stops itself instead of failing the start command.
    shadowOf(service.get()).setThrowInStartForeground(IllegalStateException("not allowed"))
    assertTrue(shadowOf(service.startCommand(0, 1).get()).isStoppedBySelf)
  }

  @Test
  fun pictureInPictureIsEnteredOnRequestAndOnHomeWhileAutoPipIsOn() {
    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
    // Without the system feature, both the check and the request answer false, and leaving the app
    // with auto PiP on changes nothing.
    assertEquals(false, dart.call(voice, "isPipSupported").value)
    assertEquals(false, dart.call(voice, "enterPip").value)
    dart.call(voice, "setAutoPip", mapOf("enabled" to true))
    app.userLeaving()
    assertFalse(activity.isInPictureInPictureMode)

    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
    assertEquals(true, dart.call(voice, "isPipSupported").value)
    // With the feature, leaving the app while auto PiP is on enters picture-in-picture.
    app.userLeaving()
    assertTrue(activity.isInPictureInPictureMode)
    activity.onPictureInPictureModeChanged(false, Configuration())
    // Leaving PiP turns auto PiP off, while an explicit enterPip still succeeds.
    assertFalse(activity.autoEnterPip)
    assertEquals(true, dart.call(voice, "enterPip").value)
  }

  @Test
  fun batteryExemptionIsAskedForOnlyWhenMissing() {
    // Not yet exempt, so the request opens the battery optimization settings.
    assertEquals(false, dart.call(voice, "isIgnoringBatteryOptimizations").value)
    dart.call(voice, "requestIgnoreBatteryOptimizations")
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

    shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
    assertEquals(true, dart.call(voice, "isIgnoringBatteryOptimizations").value)
    // Already exempt: the request answers true and opens nothing.
    assertEquals(true, dart.call(voice, "requestIgnoreBatteryOptimizations").value)
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun batterySettingsFallBackToTheSaverThenToSettings() {
    // checkActivities lets only resolvable intents start, so each call opens the first screen that
    // resolves.
    shadowOf(activity.application).checkActivities(true)
    fun resolvable(action: String) = shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(action),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = action } })
    resolvable(Settings.ACTION_SETTINGS)
    dart.call(voice, "openBatterySettings")
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    // Once the battery saver screen also resolves, it is chosen over plain settings.
    resolvable(Settings.ACTION_BATTERY_SAVER_SETTINGS)
    dart.call(voice, "openBatterySettings")
    assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    // Each call has opened exactly one screen.
    assertNull(shadowOf(activity).nextStartedActivity)
  }
}
