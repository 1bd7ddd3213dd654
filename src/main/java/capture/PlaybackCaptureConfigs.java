/*
 * Static helper that wraps a MediaProjection in a new, unconfigured
 * AudioPlaybackCaptureConfiguration.Builder, leaving usage and UID filters to callers.
 */
package capture;

import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;

public abstract class PlaybackCaptureConfigs {
    public static AudioPlaybackCaptureConfiguration.Builder newBuilder(MediaProjection mp) {
        return new AudioPlaybackCaptureConfiguration.Builder(mp);
    }
}
