/*
 * Holds one AudioDeviceInfo; PreferredDeviceHelper treats a null holder as no device.
 */
package media.audio;

import android.media.AudioDeviceInfo;

public final class AudioDeviceHolder {
    public final AudioDeviceInfo deviceInfo;

    public AudioDeviceHolder(AudioDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
