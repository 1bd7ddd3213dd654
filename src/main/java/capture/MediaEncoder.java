package capture;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder whose output goes into a MediaMuxer shared with the other encoders.
 * Failures while running are passed to the ErrorListener instead of being thrown.
 */
abstract class MediaEncoder implements Reporter {
    static final long TIMEOUT_US = 10000;
    // One AAC frame: 1024 16-bit samples per channel
    private static final int FRAME_BYTES = 2048;

    private final String codecName;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private Reporter.ErrorListener errorListener;
    // Muxer track of the output, -1 until the encoder has announced its output format
    int track = -1;
    boolean ended;

    /**
     * A null codec name takes the first encoder for the MIME type of createFormat().
     */
    MediaEncoder(String codecName) {
        this.codecName = codecName;
    }

    protected abstract MediaFormat createFormat();

    void setErrorListener(Reporter.ErrorListener listener) {
        errorListener = listener;
    }

    void prepare() throws IOException {
        MediaFormat format = createFormat();
        codec = codecName != null ? MediaCodec.createByCodecName(codecName)
                : MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Video input: the surface to draw into, asked for between prepare() and start().
     */
    Surface createInputSurface() {
        return codec.createInputSurface();
    }

    void start() {
        codec.start();
    }

    /**
     * Audio input: copies up to one frame of the recorder's PCM into a free input buffer, or with
     * end set queues the end of the stream.
     */
    void feed(AudioRecord record, boolean end) {
        try {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                return;
            }
            ByteBuffer buffer = codec.getInputBuffer(index);
            int read = end ? 0 : Math.max(record.read(buffer, Math.min(buffer.remaining(), FRAME_BYTES * record.getChannelCount())), 0);
            codec.queueInputBuffer(index, 0, read, System.nanoTime() / 1000, end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        } catch (Exception e) {
            errorListener.onError(this, e);
        }
    }

    void signalEndOfInputStream() {
        try {
            codec.signalEndOfInputStream();
        } catch (Exception e) {
            errorListener.onError(this, e);
        }
    }

    /**
     * Adds the track when the output format is announced, then writes the encoded buffers. Until
     * the muxer is started, output stays in the codec.
     */
    void drain(MediaMuxer muxer, boolean muxerStarted, long timeoutUs) {
        try {
            while (!ended && (track < 0 || muxerStarted)) {
                int index = codec.dequeueOutputBuffer(info, timeoutUs);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                } else if (index >= 0) {
                    // Codec config data is already part of the track's format
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                    }
                    ended = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(index, false);
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            errorListener.onError(this, e);
        }
    }

    void stop() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
                // never started, or already failed
            }
        }
    }

    void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }
}
