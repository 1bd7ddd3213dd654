package capture;

import android.media.MediaFormat;

/**
 * AAC settings of a recording. context is the encoder's codec name; null lets MediaEncoder pick
 * any AAC encoder.
 */
class AudioConfig {
    final String context;
    final int sampleRate;
    final int channelCount;
    final int bitRate;
    final int aacProfile;

    AudioConfig(String codecName, int sampleRate, int channelCount, int bitRate, int aacProfile) {
        this.context = codecName;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitRate = bitRate;
        this.aacProfile = aacProfile;
    }

    MediaFormat buildFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        return format;
    }
}
