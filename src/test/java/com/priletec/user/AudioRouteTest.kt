/*
 * Drives MainActivity's audio route channel from the Dart side through the Flutter engine's
 * messenger. It covers folding output devices into kinds, preferring and releasing Bluetooth, the
 * volume keys and the charging state. It also covers the device and mode change calls the activity
 * sends to Dart until it is destroyed. Each test starts a fresh activity through setup, so the
 * device callback and the mode listener already exist when the test body runs.
 */
package com.priletec.user

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioRouteTest {
  private val app = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = app.get()
  private val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
  private val audio = "priletec/audio_route"
  private val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * A shadow-built device with only its type set, which is all the routing code looks at here.
   */
  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  @Test
  fun outputsAreFoldedIntoKinds() {
    shadowOf(am).setOutputDevices(listOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
      AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_USB_HEADSET,
      AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).map(::device))
    // Six devices fold into four kinds in first-seen order: SCO and A2DP both count as bluetooth
    // and the USB headset as wired. Duplicates collapse, and HDMI adds no kind of its own.
    assertEquals(listOf("bluetooth", "speaker", "wired", "earpiece"), dart.call(audio, "outputDevices").value)
  }

  @Test
  fun bluetoothIsPreferredThroughTheCommunicationDeviceOrScoAndReleased() {
    // With no communication devices and no SCO available, the preference fails, yet the call has
    // still switched the mode to in-communication.
    assertEquals(false, dart.call(audio, "preferBluetooth").value)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)

    val headset = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
    shadowOf(am).setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), headset))
    // A listed SCO headset becomes the communication device, and releasing clears it again.
    assertEquals(true, dart.call(audio, "preferBluetooth").value)
    assertEquals(headset, am.communicationDevice)
    assertEquals(true, dart.call(audio, "releaseBluetooth").value)
    assertNull(am.communicationDevice)

    shadowOf(am).setAvailableCommunicationDevices(emptyList())
    shadowOf(am).setOutputDevices(listOf(headset))
    shadowOf(am).setIsBluetoothScoAvailableOffCall(true)
    am.isSpeakerphoneOn = true
    // With no communication devices listed, the SCO path is taken instead: SCO goes on and the
    // speakerphone, turned on just before, goes off.
    assertEquals(true, dart.call(audio, "preferBluetooth").value)
    assertTrue(am.isBluetoothScoOn && !am.isSpeakerphoneOn)

    assertEquals(true, dart.call(audio, "useMediaPath").value)
    // The media path puts the mode back to normal.
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
  }

  @Test
  fun volumeKeysFollowTheCallStreamOnlyWhenAsked() {
    dart.call(audio, "setCallVolumeKeys", true)
    // True puts the volume keys on the call stream, and false returns them to the default stream.
    assertEquals(AudioManager.STREAM_VOICE_CALL, activity.volumeControlStream)
    dart.call(audio, "setCallVolumeKeys", false)
    assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.volumeControlStream)
  }

  @Test
  fun chargingFollowsThePlugState() {
    // Sticky battery broadcasts carry the plug state: USB counts as charging and 0 does not.
    activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
    assertEquals(true, dart.call(audio, "isCharging").value)
    activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0))
    assertEquals(false, dart.call(audio, "isCharging").value)
  }

  @Test
  fun outputAndModeChangesReachDartUntilDestroyed() {
    val sent = mutableListOf<String>()
    // Replaces Dart's side, so every call the app sends on any channel is recorded as channel,
    // method and arguments.
    dart.dart = { channel, call, _ -> sent.add("$channel ${call.method} ${call.arguments}") }
    shadowOf(am).addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), true)
    // The device callback arrives through the main looper, so the looper is idled before checking.
    shadowOf(Looper.getMainLooper()).idle()
    // The mode listener is called directly, with the mode passed through as the argument.
    activity.modeChangedListener!!.onModeChanged(AudioManager.MODE_IN_COMMUNICATION)
    assertEquals(listOf("$audio onDevicesChanged null", "$audio onModeChanged ${AudioManager.MODE_IN_COMMUNICATION}"), sent)

    // Destroying unregisters and clears both listeners. A device added afterwards sends nothing,
    // so the count stays at 2.
    app.pause().stop().destroy()
    assertNull(activity.audioDeviceCallback)
    assertNull(activity.modeChangedListener)
    shadowOf(am).addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), true)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(2, sent.size)
  }
}
