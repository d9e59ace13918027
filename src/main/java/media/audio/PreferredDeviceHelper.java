/*
 * Points an AudioTrack at a chosen output device; a null holder passes null, which clears any
 * preferred device.
 */
package media.audio;

import android.media.AudioTrack;

public abstract class PreferredDeviceHelper {
    public static void setPreferredDevice(AudioTrack audioTrack, AudioDeviceHolder audioDeviceInfoWrapper) {
        audioTrack.setPreferredDevice(
                audioDeviceInfoWrapper == null ? null : audioDeviceInfoWrapper.deviceInfo);
    }
}
