/*
 * Hosts the Flutter UI and wires five method channels on the engine's messenger, each answered by
 * a PlatformCallHandler that differs only by its index: deep links, audio routing, device
 * identity, room overlay and voice foreground work. Deep links arrive from the launching intent on
 * a cold start and through onNewIntent afterwards. Audio device and mode listeners are registered
 * once in configureFlutterEngine and released in onDestroy. Picture-in-picture is entered from
 * onUserLeaveHint while autoEnterPip is set, and the flag is cleared when the window leaves that
 * mode.
 */
package com.priletec.user

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Rational
import android.view.WindowManager

import audio.AudioRouteCallback

import compat.ServiceStarter

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.lang.ref.WeakReference

import platform.AudioModeListener
import platform.OverlayState
import platform.PlatformCallHandler

class MainActivity : FlutterActivity() {
  // ── initial deep link from a cold start ───────────────────────────────────
  var pendingLink: String? = null
  /**
   * Kept so onNewIntent can push later links to Dart; it stays null until configureFlutterEngine
   * runs, and links that arrive before then are not delivered.
   */
  var linkChannel: MethodChannel? = null

  // ── audio routing listeners (released in onDestroy) ───────────────────────
  var audioRouteChannel: MethodChannel? = null
  /**
   * Non-null only while registered with AudioManager; the null check in configureFlutterEngine and
   * the reset in onDestroy keep this to a single registration.
   */
  var audioDeviceCallback: AudioRouteCallback? = null
  /**
   * Only set on API 31+, the first level where AudioManager accepts mode-changed listeners.
   */
  var modeChangedListener: AudioModeListener? = null

  // ── picture-in-picture ────────────────────────────────────────────────────
  // When true, leaving the app with Home/Recents enters picture-in-picture.
  var autoEnterPip: Boolean = false

  /**
   * Every handler below is bound to this engine's binary messenger, so Dart calls on these channel
   * names reach only this activity's handlers.
   */
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)

    // ── deep links ────────────────────────────────────────────────────────
    pendingLink = extractDeepLink(intent)
    val linkCh = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, deepLinkChannelName)
    linkCh.setMethodCallHandler(PlatformCallHandler(this, 3))
    linkChannel = linkCh

    // ── audio routing ─────────────────────────────────────────────────────
    val audioCh = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "priletec/audio_route")
    audioRouteChannel = audioCh
    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The guard stops a repeated engine configuration from registering a duplicate callback with
    // AudioManager.
    if (audioDeviceCallback == null) {
      val callback = AudioRouteCallback(this, 1)
      audioDeviceCallback = callback
      // A main-looper Handler makes device added and removed events arrive on the UI thread.
      am.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
    }
    // Older devices get no mode listener, because addOnModeChangedListener does not exist before
    // API 31.
    if (Build.VERSION.SDK_INT >= 31 && modeChangedListener == null) {
      val listener = AudioModeListener(this)
      modeChangedListener = listener
      am.addOnModeChangedListener(
        androidx.core.content.ContextCompat.getMainExecutor(this),
        listener,
      )
    }
    audioCh.setMethodCallHandler(PlatformCallHandler(this, 4))

    // ── device identity ───────────────────────────────────────────────────
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "priletec/device_identity")
      .setMethodCallHandler(PlatformCallHandler(this, 0))

    // ── room overlay ──────────────────────────────────────────────────────
    val overlayCh = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "priletec/room_overlay")
    // A WeakReference lets OverlayState reach the activity without keeping it alive after
    // destruction; all three fields are overwritten on every engine configuration.
    OverlayState.activity = WeakReference(this)
    OverlayState.methodChannel = overlayCh
    OverlayState.runningInBackgroundService = false
    overlayCh.setMethodCallHandler(PlatformCallHandler(this, 1))
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, voiceChannelName)
      .setMethodCallHandler(PlatformCallHandler(this, 2))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Keeps the screen on while this activity is shown.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  override fun onDestroy() {
    try {
      // Errors are ignored so super.onDestroy always runs; both fields are nulled so the guards in
      // configureFlutterEngine treat them as unregistered.
      val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
      audioDeviceCallback?.let { am.unregisterAudioDeviceCallback(it) }
      audioDeviceCallback = null
      if (Build.VERSION.SDK_INT >= 31) {
        modeChangedListener?.let { am.removeOnModeChangedListener(it) }
      }
      modeChangedListener = null
    } catch (e: Exception) {}
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later getIntent calls return this newest intent instead of the launching
    // one.
    setIntent(intent)
    // If the app is already running (warm start) onNewIntent fires with the link
    val link = extractDeepLink(intent) ?: return
    linkChannel?.invokeMethod("onLink", link)
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    // Leaving picture-in-picture clears the flag, so the next Home press is a normal exit until
    // auto entry is enabled again.
    if (!isInPictureInPictureMode) autoEnterPip = false
  }

  override fun onUserLeaveHint() {
    // Home/Recents with auto-PiP enabled → shrink into picture-in-picture.
    if (autoEnterPip && supportsPip()) enterPipMode()
    super.onUserLeaveHint()
  }

  // ── openBatterySettings ───────────────────────────────────────────────────
  // Opens the battery optimization settings, falling back to the battery saver
  // screen and then to the general settings screen.
  fun openBatterySettings() {
    val editor = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Tried in order; the first startActivity that does not throw ends the loop, and if all three
    // throw, nothing opens and no error is reported.
    val candidates = listOf(
      editor,
      Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
      Intent(Settings.ACTION_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
    )
    for (intent in candidates) {
      try {
        startActivity(intent); break
      } catch (e: Exception) { /* next tier */ }
    }
  }

  // ── resetAudioRouting ─────────────────────────────────────────────────────
  // Releases the communication device (Android 12+) or the Bluetooth SCO route.
  fun resetAudioRouting(): Boolean {
    // Returns true when the calls complete and false if any of them throws.
    return try {
      val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
      if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
      else {
        am.stopBluetoothSco()
        am.isBluetoothScoOn = false
      }
      true
    } catch (e: Exception) { false }
  }

  fun supportsPip(): Boolean {
    // PictureInPictureParams needs API 26, and the device must also declare the picture-in-picture
    // feature.
    if (Build.VERSION.SDK_INT < 26) return false
    return packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
  }

  // Enters picture-in-picture with a square aspect ratio.
  fun enterPipMode(): Boolean {
    // Yields the framework's result of entering, or false on an unsupported device or if
    // preparation or entry throws; Rational(1, 1) gives a 1:1 window.
    if (!supportsPip()) return false
    return try {
      ServiceStarter.preparePictureInPicture()
      enterPictureInPictureMode(
        PictureInPictureParams.Builder().setAspectRatio(Rational(1, 1)).build()
      )
    } catch (e: Exception) {
      false
    }
  }

  companion object {
    private const val voiceChannelName = "priletec/voice_foreground"
    private const val deepLinkChannelName = "priletec/deep_link"

    @JvmStatic
    fun extractDeepLink(intent: Intent?): String? {
      if (intent?.action != Intent.ACTION_VIEW) return null
      val data = intent?.data ?: return null
      if (data.scheme != "priletec") return null
      return data.toString()
    }
  }
}
