/*
 * Static entry point that returns a fresh, unconfigured AudioRecord.Builder for capture code.
 */
package capture;

import android.media.AudioRecord;

public abstract class AudioRecordFactory {
    public static AudioRecord.Builder newBuilder() {
        return new AudioRecord.Builder();
    }
}
