/*
 * Collects one-line wrappers around platform calls: video performance points, audio playback
 * capture configuration, popup window settings, a search field's input method mode, and starting
 * the mirroring service in the foreground as a media projection service. Most forward their
 * arguments unchanged and add no checks.
 */
package media.audio;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.MediaCodecInfo;
import android.media.projection.MediaProjection;
import android.widget.PopupWindow;

import androidx.appcompat.widget.SearchView;

import de.zallarex.screen.mirroring.app.roku.util.MirroringService;

public abstract class PlatformApiHelper {
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createDefaultPerformancePoint() {
        // A fixed point of 1280 by 720 pixels at 60 frames per second.
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static AudioPlaybackCaptureConfiguration.Builder addMediaUsage(
            AudioPlaybackCaptureConfiguration.Builder builder) {
        // Limits capture to playback with media usage; the builder is returned for chaining.
        return builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
    }

    public static AudioPlaybackCaptureConfiguration.Builder createCaptureBuilder(MediaProjection mediaProjection) {
        return new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
    }

    public static void noOp() {
    }

    public static void disableTouchModal(PopupWindow popupWindow) {
        // With touch modal off, touches outside the popup go on to the windows behind it.
        popupWindow.setTouchModal(false);
    }

    public static void startForegroundCompat(MirroringService mirroringService, Notification notification) {
        // 11111 is passed as the notification ID; the media projection service type is what lets
        // the service run screen capture in the foreground.
        mirroringService.startForeground(
                11111,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    public static void clipToScreen(PopupWindow popupView) {
        popupView.setIsClippedToScreen(true);
    }

    public static void setAdjustResizeInputMode(SearchView.SearchAutoComplete searchAutoComplete) {
        // Sets INPUT_METHOD_NEEDED so the suggestion popup is laid out to work with the soft
        // keyboard showing.
        searchAutoComplete.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }
}
