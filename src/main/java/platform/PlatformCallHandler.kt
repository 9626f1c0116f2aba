/*
 * Answers Flutter method-channel calls for several native feature groups, picking the group by the
 * integer passed at construction, so each instance serves one channel. Each handler reads its
 * arguments, calls Android system services or the hosting activity, and replies through the
 * Result. Most failures are caught and turned into false, null or an empty list rather than a
 * channel error. The overlay methods share OverlayState with OverlayTouchListener: show builds the
 * floating window and installs the listener, the listener sets the tap and closing flags, and
 * consumeTap and show read and reset those flags. The activity's pendingLink and autoEnterPip
 * fields are likewise read and written from here.
 */
package platform

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.priletec.user.MainActivity
import com.priletec.user.VoiceForegroundService
import compat.ServiceStarter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import tasks.ActionRunnable

/**
 * The channel value is fixed for the instance's lifetime and decides which group of method names
 * it answers.
 */
class PlatformCallHandler(
    val activity: MainActivity,
    val channel: Int
) : MethodChannel.MethodCallHandler {

    /**
     * Each recognised method replies through result, and unknown names get notImplemented so the
     * Dart side sees a missing-method error.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Values 0 to 3 pick a group, and any other value, negative or larger, falls through to
        // the audio-routing branch.
        when (channel) {
            0 -> { // DEVICE
                if (call.method == "androidId") {
                    result.success(
                        try {
                            // Any exception from the lookup replies null instead of a channel
                            // error.
                            Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
                        } catch (e: Exception) { null }
                    )
                } else result.notImplemented()
            }

            1 -> { // OVERLAY
                when (call.method) {
                    "canDraw" -> result.success(Settings.canDrawOverlays(activity.applicationContext))

                    "requestPermission" -> {
                        // Tries the app-specific overlay permission screen first, since it lets
                        // the user grant the permission directly.
                        try {
                            activity.startActivity(Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.packageName)
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (e: Exception) {
                            // If that screen can't be opened, falls back to the general settings
                            // page, which has no such preselection.
                            activity.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        // Reports only that a settings screen was launched, not whether the
                        // permission was granted.
                        result.success(true)
                    }

                    "show" -> {
                        // A missing argument gives null, and the image load below is then skipped.
                        val avatar = call.argument<String>("avatar")
                        val appCtx = activity.applicationContext

                        // Clear any stale tap flag before showing.
                        OverlayState.tapConsumed = false

                        // No overlay is shown while a close is in progress.
                        val ok = if (OverlayState.closing) {
                            // OverlayState.closing is set by OverlayTouchListener when the close
                            // corner is tapped, so a show arriving mid-close is refused with
                            // false.
                            false
                        } else if (!Settings.canDrawOverlays(appCtx)) {
                            // Without overlay permission, addView would fail, so false is returned
                            // up front.
                            false
                        } else if (OverlayState.overlayView != null) {
                            // An overlay already on screen counts as success, and no second window
                            // is added.
                            true
                        } else {
                            try {
                                val dp = appCtx.resources.displayMetrics.density
                                // The overlay is 72 dp square. For example, at density 2.0 that is
                                // 144 px, and the same value bounds the drag clamping in
                                // OverlayTouchListener.
                                val size = (72 * dp).toInt()
                                val wm = appCtx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                                // The same prefs object goes to OverlayTouchListener, which writes
                                // the keys "x" and "y" here when a drag ends, so the position
                                // survives hide and show.
                                val prefs = appCtx.getSharedPreferences("room_overlay_prefs", Context.MODE_PRIVATE)
                                val screen = appCtx.resources.displayMetrics

                                // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY;
                                // older releases take the deprecated phone type.
                                val type = if (Build.VERSION.SDK_INT >= 26)
                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                else
                                    @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE

                                // FLAG_NOT_FOCUSABLE keeps key input going to whatever is behind
                                // the bubble, and FLAG_LAYOUT_NO_LIMITS lets the window extend
                                // past the screen bounds.
                                val lp = WindowManager.LayoutParams(
                                    size, size, type,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                                    PixelFormat.TRANSLUCENT
                                ).apply {
                                    // With top-start gravity, x and y are plain offsets from the
                                    // top-left corner, which is what OverlayTouchListener clamps
                                    // and snaps.
                                    gravity = Gravity.TOP or Gravity.START
                                    // The first show has no saved position and docks at the right
                                    // edge. For example, with a width of 1080 and a size of 144, x
                                    // is 936.
                                    x = prefs.getInt("x", screen.widthPixels - size)
                                    // The default height is 60% of the screen. For example, with a
                                    // height of 2000, y is 1200.
                                    y = prefs.getInt("y", (screen.heightPixels * 0.6).toInt())
                                }

                                val root = FrameLayout(appCtx)
                                root.background = GradientDrawable().apply {
                                    shape = GradientDrawable.OVAL
                                    setColor(Color.parseColor("#99000000"))
                                    setStroke((3 * dp).toInt(), Color.parseColor("#FFB74D"))
                                }

                                // The image is inset by pad on every side. For example, at density
                                // 2.0, pad is 10 and the image is 124 px square, leaving the oval
                                // background and its stroke visible around it.
                                val pad = (5 * dp).toInt()
                                val img = ImageView(appCtx).apply {
                                    scaleType = ImageView.ScaleType.CENTER_CROP
                                    outlineProvider = CircleOutlineProvider()
                                    clipToOutline = true
                                }
                                root.addView(img, FrameLayout.LayoutParams(size - pad * 2, size - pad * 2)
                                    .apply { setMargins(pad, pad, pad, pad) })

                                // Only values starting with "http", which includes "https", are
                                // loaded; otherwise the image stays empty over the oval
                                // background.
                                if (!avatar.isNullOrEmpty() && avatar.startsWith("http")) {
                                    // Load the avatar into the ImageView off the main thread.
                                    Thread(ActionRunnable(26, avatar, img)).start()
                                }

                                // Close (×) button in the top-right corner.
                                val xSizePx = 26 * dp
                                // The layout needs whole pixels, but the unrounded float goes to
                                // OverlayTouchListener as its corner threshold, so the tappable
                                // close area matches the × button's size.
                                val xSize = xSizePx.toInt()
                                root.addView(
                                    TextView(appCtx).apply {
                                        text = "×"; setTextColor(Color.WHITE); textSize = 16f
                                        gravity = Gravity.CENTER
                                        background = GradientDrawable().apply {
                                            shape = GradientDrawable.OVAL
                                            setColor(Color.parseColor("#E6000000"))
                                            setStroke((1 * dp).toInt(), Color.WHITE)
                                        }
                                    },
                                    FrameLayout.LayoutParams(xSize, xSize, Gravity.TOP or Gravity.END)
                                )

                                // Tap, drag and the corner close button are handled by
                                // OverlayTouchListener.
                                root.setOnTouchListener(
                                    OverlayTouchListener(appCtx, wm, lp, prefs, size, xSizePx)
                                )
                                // Any exception here, such as the permission being revoked
                                // meanwhile, lands in the catch below and yields false.
                                wm.addView(root, lp)
                                // Kept in shared state so later show calls see an existing overlay
                                // at the check above, with its WindowManager stored alongside.
                                OverlayState.overlayView = root
                                OverlayState.overlayWindow = wm
                                true
                            } catch (e: Exception) {
                                // Clears the shared view reference on any failure while building
                                // or adding the window, so a retry starts from scratch.
                                OverlayState.overlayView = null; false
                            }
                        }

                        // The single reply for show is false when closing, when permission is
                        // missing or when creation failed, and true when the overlay is shown or
                        // already present.
                        result.success(ok)
                    }

                    // Returns and clears the overlay tap flag.
                    "consumeTap" -> {
                        // Read and then clear, so each tap is reported once. A second call returns
                        // false until the listener records another tap.
                        val consumed = OverlayState.tapConsumed
                        OverlayState.tapConsumed = false
                        result.success(consumed)
                    }

                    "hide" -> {
                        OverlayState.removeOverlay()
                        result.success(true)
                    }

                    else -> result.notImplemented()
                }
            }

            2 -> { // PIP + BACKGROUND
                when (call.method) {
                    "isPipSupported" -> result.success(activity.supportsPip())

                    "enterPip" -> result.success(activity.enterPipMode())

                    "setAutoPip" -> {
                        // A missing or non-boolean argument disables auto-PiP.
                        activity.autoEnterPip = call.argument<Boolean>("enabled") ?: false
                        result.success(true)
                    }

                    // ── Background keep-alive (foreground service) ──
                    "isIgnoringBatteryOptimizations" -> {
                        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                        // True when the app is already exempt from battery optimisation.
                        result.success(pm.isIgnoringBatteryOptimizations(activity.packageName))
                    }

                    // Opens the battery settings only when the app is not exempt yet.
                    "requestIgnoreBatteryOptimizations" -> {
                        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (!pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                            activity.openBatterySettings()
                        }
                        result.success(true)
                    }

                    "openBatterySettings" -> {
                        activity.openBatterySettings()
                        result.success(true)
                    }

                    "hasNotificationPermission" -> {
                        // Before API 33, posting notifications needs no runtime permission, so it
                        // counts as granted.
                        val granted = Build.VERSION.SDK_INT < 33 ||
                            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                        result.success(granted)
                    }

                    "start" -> {
                        // A missing room name is sent to the service as an empty string.
                        val room = call.argument<String>("roomName") ?: ""
                        // Computed before starting the service, because the reply reports this
                        // permission state.
                        val granted = (Build.VERSION.SDK_INT < 33) ||
                            (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                                == PackageManager.PERMISSION_GRANTED)
                        try {
                            val svc = Intent(activity, VoiceForegroundService::class.java)
                                .putExtra("room_name", room)
                            // From API 26 a background start must go through a foreground-service
                            // start; older releases use a plain startService.
                            if (Build.VERSION.SDK_INT >= 26) ServiceStarter.startForegroundService(activity, svc)
                            else activity.startService(svc)
                            // The reply is the notification permission, not just whether the start
                            // worked. For example, on API 33 without the permission the service
                            // still starts, but the reply is false.
                            result.success(granted)
                        } catch (e: Exception) {
                            // A start failure also gives false, so the caller can't tell it apart
                            // from missing permission.
                            result.success(false)
                        }
                    }

                    "stop" -> {
                        // The boolean from stopService is ignored, so the reply is true even when
                        // no service was running.
                        activity.stopService(Intent(activity, VoiceForegroundService::class.java))
                        result.success(true)
                    }

                    else -> result.notImplemented()
                }
            }

            3 -> { // LINKS
                if (call.method == "getInitialLink") {
                    // Returns the pending link once and clears it afterwards, so later calls get
                    // null.
                    result.success(activity.pendingLink)
                    activity.pendingLink = null
                } else result.notImplemented()
            }

            else -> { // AUDIO ROUTING
                when (call.method) {
                    "outputDevices" -> {
                        val list = try {
                            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // Maps output devices to four labels and drops every other type. For
                            // example, speaker, earpiece, SCO and A2DP outputs give ["speaker",
                            // "earpiece", "bluetooth"] after distinct.
                            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull {
                                when (it.type) {
                                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                                    AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
                                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
                                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
                                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                                    AudioDeviceInfo.TYPE_USB_HEADSET -> "wired"
                                    else -> null
                                }
                            }.distinct()
                        } catch (e: Exception) { emptyList() }
                        // The list is empty when no device matches or the AudioManager call threw.
                        result.success(list)
                    }

                    "preferBluetooth" -> {
                        val ok = try {
                            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // Switches to communication mode first, since both Bluetooth paths
                            // below route call audio. The mode stays switched even when the reply
                            // is false.
                            if (am.mode != AudioManager.MODE_IN_COMMUNICATION) am.mode = AudioManager.MODE_IN_COMMUNICATION
                            // API 31+: select a Bluetooth communication device directly.
                            val commDeviceSet = if (Build.VERSION.SDK_INT >= 31) {
                                // Only SCO and BLE headsets are considered, and the first match in
                                // the system's list wins.
                                val device = am.availableCommunicationDevices.firstOrNull {
                                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                                        it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                                }
                                // setCommunicationDevice can return false; in that case the legacy
                                // SCO path below is tried.
                                device != null && am.setCommunicationDevice(device)
                            } else false
                            var scoStarted = false
                            // Runs below API 31, or when no communication device could be
                            // selected.
                            if (!commDeviceSet) {
                                // Otherwise start SCO when a Bluetooth SCO output is present.
                                val sco = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                                // Needs an SCO output and SCO support outside calls; the
                                // speakerphone is turned off before SCO starts so audio isn't
                                // split.
                                if (sco != null && am.isBluetoothScoAvailableOffCall) {
                                    @Suppress("DEPRECATION")
                                    am.isSpeakerphoneOn = false
                                    @Suppress("DEPRECATION")
                                    am.startBluetoothSco()
                                    @Suppress("DEPRECATION")
                                    am.isBluetoothScoOn = true
                                    scoStarted = true
                                }
                            }
                            // True if either path was taken. startBluetoothSco is asynchronous, so
                            // true means SCO was requested, not that the link is up.
                            scoStarted || commDeviceSet
                        } catch (e: Exception) { false }
                        result.success(ok)
                    }

                    // Resets the app's audio routing and returns the audio mode to NORMAL.
                    "useMediaPath" -> {
                        val ok = try {
                            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // The routing reset runs before the mode change. An exception in
                            // either step replies false, even if the reset already ran.
                            activity.resetAudioRouting()
                            if (am.mode != AudioManager.MODE_NORMAL) am.mode = AudioManager.MODE_NORMAL
                            true
                        } catch (e: Exception) { false }
                        result.success(ok)
                    }

                    // Whether the device is currently on external power.
                    "isCharging" -> {
                        val charging = try {
                            // Registering a null receiver for the sticky battery intent returns
                            // the last broadcast without registering anything.
                            val status = activity.registerReceiver(
                                null,
                                android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                            )
                            // EXTRA_PLUGGED is 0 on battery, and any non-zero source (AC, USB,
                            // wireless) counts as charging. A missing intent also counts as not
                            // charging.
                            val plugged = status?.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) ?: 0
                            plugged != 0
                        } catch (e: Exception) { false }
                        result.success(charging)
                    }

                    "releaseBluetooth" -> {
                        // Replies with whatever value the activity's resetAudioRouting returns.
                        result.success(activity.resetAudioRouting())
                    }

                    // `true` = volume keys control the call stream; `false` = default.
                    "setCallVolumeKeys" -> {
                        // Reads the raw argument rather than a map key. Null or any non-Boolean
                        // value counts as false and restores the default stream.
                        val active = call.arguments as? Boolean ?: false
                        activity.volumeControlStream =
                            if (active) AudioManager.STREAM_VOICE_CALL else AudioManager.USE_DEFAULT_STREAM_TYPE
                        // Replies null, because there is nothing to report.
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }
}
