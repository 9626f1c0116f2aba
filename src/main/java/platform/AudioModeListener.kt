package platform

import android.media.AudioManager
import com.priletec.user.MainActivity

/** Tells Dart on the audio channel the new audio mode whenever it changes. */
class AudioModeListener(val activity: MainActivity) : AudioManager.OnModeChangedListener {
    override fun onModeChanged(mode: Int) {
        activity.audioRouteChannel?.invokeMethod("onModeChanged", mode)
    }
}
