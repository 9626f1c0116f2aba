/*
 * Drives MainActivity's room overlay channel as Dart. It covers permission checks, showing the
 * bubble with its avatar at a default or saved position, and hiding it. It also covers tapping the
 * bubble to bring the app back, dragging it and closing it from its corner. OverlayState is a
 * process-wide object, so each test clears the bubble and the closing flag first. touch feeds
 * MotionEvents straight to the bubble's touch listener.
 */
package platform

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.priletec.user.MainActivity
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
  private lateinit var activity: MainActivity
  private lateinit var dart: BinaryMessenger
  private val overlay = "priletec/room_overlay"

  @Before
  fun start() {
    // OverlayState outlives each activity, so a bubble or a close left by an earlier test would
    // otherwise leak into this one.
    OverlayState.overlayView = null
    OverlayState.closing = false
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
  }

  private fun bubble() = OverlayState.overlayView as ViewGroup
  private fun position() = (bubble().layoutParams as WindowManager.LayoutParams).let { it.x to it.y }
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun touch(vararg steps: Pair<Int, Pair<Float, Float>>) {
    val view = bubble()
    // Laid out 72 pixels square to match the bubble, so (70, 2) lands in its top-right corner.
    view.layout(0, 0, 72, 72)
    for ((action, at) in steps) {
      // Down and event times are both 0; the listener is driven only by action and position.
      shadowOf(view).onTouchListener.onTouch(view, MotionEvent.obtain(0, 0, action, at.first, at.second, 0))
    }
  }

  @Test
  fun permissionIsCheckedAndRequestedOnTheAppsOverlayScreen() {
    // canDraw follows the overlay setting that ShadowSettings controls.
    assertEquals(false, dart.call(overlay, "canDraw").value)
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, dart.call(overlay, "canDraw").value)

    assertEquals(true, dart.call(overlay, "requestPermission").value)
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
    // The request opens the overlay permission screen for this package.
    assertEquals("package:com.priletec.user", opened.dataString)

    // Now only resolvable intents start, and only general settings resolves, so the request falls
    // back to it.
    shadowOf(activity.application).checkActivities(true)
    shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" } })
    dart.call(overlay, "requestPermission")
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
  }

  @Test
  fun showLoadsTheAvatarAtTheDefaultOrSavedPositionAndHideRemovesIt() {
    // A 4 by 3 PNG served on a free local port, so the avatar loads from a real URL.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/a.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
    server.start()
    try {
      // Without overlay permission, show refuses.
      assertEquals(false, dart.call(overlay, "show").value)
      ShadowSettings.setCanDrawOverlays(true)
      assertEquals(true, dart.call(overlay, "show", mapOf("avatar" to "http://127.0.0.1:${server.address.port}/a.png")).value)
      val screen = activity.resources.displayMetrics
      // The default spot is the right edge less the bubble's 72 pixels, at 60% of the screen
      // height.
      assertEquals(screen.widthPixels - 72 to (screen.heightPixels * 0.6).toInt(), position())
      val avatar = bubble().getChildAt(0) as ImageView
      val deadline = System.currentTimeMillis() + 5000
      // The avatar loads off the main thread and is then posted to it, so the test idles the
      // looper for up to five seconds until the avatar appears.
      while (avatar.drawable == null && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
      assertEquals(4, (avatar.drawable as BitmapDrawable).bitmap.width)

      val windows = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val shown = bubble()
      // The bubble is added through the window manager, and hide removes it from there.
      assertTrue(Shadow.extract<ShadowWindowManagerImpl>(windows).views.contains(shown))
      assertEquals(true, dart.call(overlay, "hide").value)
      assertNull(OverlayState.overlayView)
      assertFalse(Shadow.extract<ShadowWindowManagerImpl>(windows).views.contains(shown))

      // A position saved in the overlay prefs replaces the default at the next show.
      activity.getSharedPreferences("room_overlay_prefs", Context.MODE_PRIVATE).edit().putInt("x", 0).putInt("y", 10).commit()
      dart.call(overlay, "show")
      assertEquals(0 to 10, position())
      // With a close marked as running, show answers false after this hide.
      OverlayState.closing = true
      dart.call(overlay, "hide")
      assertEquals(false, dart.call(overlay, "show").value)
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun tapBringsTheAppBackAndIsConsumedOnce() {
    ShadowSettings.setCanDrawOverlays(true)
    dart.call(overlay, "show")
    // A move of 5 by 4 pixels still counts as a tap. It launches MainActivity reordered to the
    // front and sets the flag that consumeTap clears on the first read.
    touch(MotionEvent.ACTION_DOWN to (20f to 40f), MotionEvent.ACTION_MOVE to (25f to 44f), MotionEvent.ACTION_UP to (25f to 44f))
    val launch = shadowOf(activity.application).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertTrue(launch.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    assertEquals(true, dart.call(overlay, "consumeTap").value)
    assertEquals(false, dart.call(overlay, "consumeTap").value)
  }

  @Test
  fun dragIsClampedSnapsToTheNearerEdgeAndIsSaved() {
    ShadowSettings.setCanDrawOverlays(true)
    dart.call(overlay, "show")
    val (x, y) = position()
    // Dragging 1000 pixels left is clamped at x 0, while y follows the finger by 30.
    touch(MotionEvent.ACTION_DOWN to (20f to 40f), MotionEvent.ACTION_MOVE to (20f - 1000f to 40f + 30f))
    assertEquals(0 to y + 30, position())
    touch(MotionEvent.ACTION_MOVE to (20f - 150f to 40f + 30f), MotionEvent.ACTION_UP to (20f - 150f to 40f + 30f))
    // Released nearer the left edge, it stays at 0, and that spot is saved.
    assertEquals(0 to y + 30, position())
    val prefs = activity.getSharedPreferences("room_overlay_prefs", Context.MODE_PRIVATE)
    assertEquals(0 to y + 30, prefs.getInt("x", -1) to prefs.getInt("y", -1))
    // A drag is not a tap, so nothing is launched.
    assertNull(shadowOf(activity.application).nextStartedActivity)

    // From x 0, moving by x - 40 drops the bubble 40 pixels short of the default right-edge spot.
    // Nearer that edge, it snaps to x.
    touch(MotionEvent.ACTION_DOWN to (20f to 40f), MotionEvent.ACTION_MOVE to (20f + x - 40 to 40f), MotionEvent.ACTION_UP to (20f + x - 40 to 40f))
    assertEquals(x, position().first)
  }

  @Test
  fun cornerTapClosesOnDartsAnswerOrAfterThreeSecondsOrAtOnceWithoutChannel() {
    ShadowSettings.setCanDrawOverlays(true)
    var answer: MethodChannel.Result? = null
    val sent = mutableListOf<String>()
    // Each call to Dart is recorded and its result kept, so the test decides when Dart answers.
    dart.dart = { channel, call, result -> sent.add("$channel ${call.method}"); answer = result }
    val corner = 70f to 2f

    dart.call(overlay, "show")
    // A corner tap sends closeFromOverlay to Dart, and the bubble stays until the answer.
    touch(MotionEvent.ACTION_DOWN to corner, MotionEvent.ACTION_UP to corner)
    idle()
    assertEquals(listOf("$overlay closeFromOverlay"), sent)
    assertNotNull(OverlayState.overlayView)
    // Dart's answer finishes the close, which removes the bubble and resets closing.
    answer!!.success(null)
    idle()
    assertNull(OverlayState.overlayView)
    assertFalse(OverlayState.closing)
    // A bubble shown after the close outlives the fallback of the close that has ended.
    dart.call(overlay, "show")
    // The ended close's fallback fires at three seconds, but the flag it shares is already set, so
    // the new bubble stays.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    assertNotNull(OverlayState.overlayView)

    touch(MotionEvent.ACTION_DOWN to corner, MotionEvent.ACTION_UP to corner)
    // With no answer, the fallback removes the bubble at three seconds and not before.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
    assertNotNull(OverlayState.overlayView)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertNull(OverlayState.overlayView)

    // With no channel to ask, a corner tap closes the bubble at once.
    OverlayState.methodChannel = null
    dart.call(overlay, "show")
    touch(MotionEvent.ACTION_DOWN to corner, MotionEvent.ACTION_UP to corner)
    idle()
    assertNull(OverlayState.overlayView)
  }
}
