/*
 * Adapts an AudioConfig to MediaEncoder, passing its codec name to the superclass and taking the
 * format from the config's buildFormat.
 */
package capture;

import android.media.MediaFormat;

class FormatAdapter extends MediaEncoder {
    private final AudioConfig source;

    FormatAdapter(AudioConfig source) {
        super(source.codecName);
        this.source = source;
    }

    @Override
    protected MediaFormat createFormat() {
        return this.source.buildFormat();
    }
}
