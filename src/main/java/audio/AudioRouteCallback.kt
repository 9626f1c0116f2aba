package audio

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import com.priletec.user.MainActivity

/**
 * Tells Dart on the audio channel when outputs are added or removed, so that it can ask for
 * outputDevices again. [kind] 1 is the audio route callback that MainActivity registers.
 */
class AudioRouteCallback(val activity: MainActivity, val kind: Int) : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = changed(addedDevices)

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = changed(removedDevices)

    private fun changed(devices: Array<out AudioDeviceInfo>) {
        if (devices.any { it.isSink }) activity.audioRouteChannel?.invokeMethod("onDevicesChanged", null)
    }
}
