package capture;

import android.media.MediaFormat;

/**
 * AAC settings of a recording. codecName is the encoder's; null lets MediaEncoder pick any AAC
 * encoder.
 */
class AudioConfig {
    final String codecName;
    final int sampleRate;
    final int channelCount;
    final int bitRate;
    final int aacProfile;

    AudioConfig(String codecName, int sampleRate, int channelCount, int bitRate, int aacProfile) {
        this.codecName = codecName;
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
