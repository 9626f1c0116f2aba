/*
 * Starts MainActivity under Robolectric and talks to it as Dart through the engine's messenger. It
 * checks that the activity keeps the screen on and answers on its five channels. Unknown methods
 * are reported as not implemented. A deep link reaches Dart once and later links are forwarded,
 * and the Android ID is returned.
 */
package com.priletec.user

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * setup runs the activity through to resumed, so the channels exist once it returns.
   */
  private fun start(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

  private val ActivityController<MainActivity>.dart: BinaryMessenger
    get() = get().flutterEngine!!.dartExecutor.binaryMessenger

  @Test
  fun startKeepsScreenOnAndAnswersOnAllChannels() {
    val app = start()
    assertTrue(app.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    val dart = app.dart
    // With no intent there is no initial link, and with no tap yet consumeTap answers false.
    assertEquals(null, dart.call("priletec/deep_link", "getInitialLink").value)
    assertEquals(false, dart.call("priletec/room_overlay", "consumeTap").value)
    assertEquals(true, dart.call("priletec/voice_foreground", "setAutoPip", mapOf("enabled" to false)).value)
    assertTrue(dart.call("priletec/audio_route", "outputDevices").value is List<*>)
    assertTrue(dart.call("priletec/device_identity", "androidId").answered)
    for (channel in listOf("deep_link", "device_identity", "room_overlay", "voice_foreground", "audio_route")) {
      assertTrue(dart.call("priletec/$channel", "noSuchMethod").notImplemented)
    }
  }

  @Test
  fun deepLinksReachDartOnceAndOtherSchemesAreIgnored() {
    val link = "priletec://room/42"
    val app = start(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    assertEquals(link, app.dart.call("priletec/deep_link", "getInitialLink").value)
    // The initial link is handed out once; asking again gets null.
    assertNull(app.dart.call("priletec/deep_link", "getInitialLink").value)

    val sent = mutableListOf<Any?>()
    app.dart.dart = { channel, call, _ -> sent.addAll(listOf(channel, call.method, call.arguments)) }
    app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://priletec.com/room/1")))
    app.newIntent(Intent(Intent.ACTION_SEND, Uri.parse("priletec://room/2")))
    app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("priletec://room/7")))
    // Of the three new intents, only the VIEW with the app's own scheme reaches Dart, as onLink
    // with the link. The https link and the SEND action are ignored.
    assertEquals(listOf("priletec/deep_link", "onLink", "priletec://room/7"), sent)

    // An https VIEW intent at start gives no initial link either.
    assertNull(start(Intent(Intent.ACTION_VIEW, Uri.parse("https://x/y"))).dart
      .call("priletec/deep_link", "getInitialLink").value)
  }

  @Test
  fun androidIdIsTheDeviceId() {
    val app = start()
    // The ID is set after start and the call still returns it, so it is read when asked.
    Settings.Secure.putString(app.get().contentResolver, Settings.Secure.ANDROID_ID, "abc123")
    assertEquals("abc123", app.dart.call("priletec/device_identity", "androidId").value)
  }
}
