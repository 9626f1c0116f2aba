package com.priletec.user

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: Robolectric runs MainActivity (with a VIEW intent for -Dlink), then, as Dart,
 * sends the calls in the file -Dcalls (a line each: channel, method, JSON arguments) and prints
 * each answer and each call that the app sends to Dart. See the README for the command.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun run() {
    val link = System.getProperty("link")
    val app = Robolectric.buildActivity(MainActivity::class.java, link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).setup()
    val dart = app.get().flutterEngine!!.dartExecutor.binaryMessenger
    dart.dart = { channel, call, result ->
      println("app -> dart: $channel ${call.method} ${call.arguments}")
      result.success(null)
    }
    for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      val (channel, method) = line.split(Regex("\\s+"))
      val arguments = line.split(Regex("\\s+"), 3).getOrNull(2)?.let { toKotlin(JSONTokener(it).nextValue()) }
      println("dart -> app: $line => ${dart.call(channel, method, arguments)}")
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  private fun toKotlin(json: Any?): Any? = when (json) {
    is JSONObject -> json.keys().asSequence().associateWith { toKotlin(json.get(it)) }
    JSONObject.NULL -> null
    else -> json
  }
}
