package audio

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import com.priletec.user.MainActivity

/**
 * Tells Dart on the audio channel when audio devices are added or removed, so that it can ask for
 * outputDevices again. [kind] 1 is the audio route callback that MainActivity registers.
 */
class AudioRouteCallback(val activity: MainActivity, val kind: Int) : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = changed()

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = changed()

    private fun changed() {
        activity.audioRouteChannel?.invokeMethod("onDevicesChanged", null)
    }
}
