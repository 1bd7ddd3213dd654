/*
 * Presents and persists screen-recording settings, offering the choices that the device's AVC
 * video and AAC audio encoders report as supported. Setup fills the resolution list from the
 * display size, and the encoders are then found asynchronously; when each list arrives, its
 * spinner is filled and stored positions are restored, and picking an encoder repopulates its
 * profile, sample-rate and bitrate spinners from that codec's capabilities. Resolution,
 * frame-rate, bitrate and orientation choices are checked against the selected video encoder, and
 * a rejected choice steps a spinner back one position and shows a toast. Two stores are used:
 * named values through PrefsHelper in the settings object, and raw spinner positions in the
 * default SharedPreferences keyed by view resource names; both are written in full from the start
 * button and in onDestroy. Turning audio on requires a runtime permission, and the request's
 * outcome comes back through onRequestPermissionsResult.
 */
package com.branonia.screenrecorder;

import app.dialog.ButtonDialog;
import app.dialog.DialogListener;
import app.dialog.NumberPickerDialog;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.branonia.util.dpreference.AppSettings;
import app.util.AdManager;
import app.util.AppUtils;
import app.util.PrefsHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.branonia.easytouch.R;
import com.branonia.easytouch.ToolbarActivity;
import com.branonia.screenrecorder.view.NamedSpinner;
import com.branonia.widget.AssistiveTouchSettingItem;
import com.branonia.widget.ControlCenterSettingItem;
import com.branonia.widget.SwitchButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingFormatArgumentException;

public class RecorderScreenActivity extends ToolbarActivity {
    /**
     * Preference store read and written through PrefsHelper; package-private so CountdownListener
     * can read the countdown value. It is assigned in initViews and must be set before setupViews
     * runs, since setupViews reads it immediately.
     */
    AppSettings settings;
    /**
     * Package-private so CountdownListener can refresh its subtitle after the countdown picker is
     * confirmed.
     */
    ControlCenterSettingItem countdownItem;
    private AssistiveTouchSettingItem cursorItem;

    private Button startButton;

    /**
     * Package-private so PermissionListener can uncheck it when the permission prompt is
     * cancelled.
     */
    SwitchButton audioSwitch;
    /**
     * Holds the audio-source chooser currently shown, so the choice handler can dismiss it;
     * replaced on every click of the audio-source item.
     */
    private AlertDialog audioSourceDialog;
    private NamedSpinner resolutionSpinner;
    private NamedSpinner frameRateSpinner;
    private NamedSpinner iFrameIntervalSpinner;
    private NamedSpinner bitrateSpinner;
    private NamedSpinner audioBitrateSpinner;
    private NamedSpinner audioSampleRateSpinner;
    private NamedSpinner audioChannelSpinner;
    private NamedSpinner videoEncoderSpinner;
    private NamedSpinner audioEncoderSpinner;
    private NamedSpinner avcProfileSpinner;
    private NamedSpinner aacProfileSpinner;
    private NamedSpinner orientationSpinner;
    /**
     * Encoder caches, filled either lazily by the find methods or by the async load callbacks,
     * whichever comes first; the callbacks overwrite any lazy result.
     */
    private MediaCodecInfo[] videoEncoders;
    private MediaCodecInfo[] audioEncoders;
    private AssistiveTouchSettingItem audioSourceItem;
    /**
     * Resolution labels such as "720P", in the same order as the resolution spinner's adapter, so
     * a spinner position indexes directly into this array.
     */
    private String[] resolutionOptions;
    /**
     * Position the resolution spinner falls back to when no stored position exists; set by
     * populateResolutions.
     */
    private int defaultResolutionIndex;

    /**
     * Requested together by PermissionListener with request code 9999, which
     * onRequestPermissionsResult matches.
     */
    String[] audioPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    /**
     * Returns the AAC encoder whose codec name equals encoderName exactly, taking the first match,
     * or null for a null name or no match. If the async load has not delivered yet, the list is
     * fetched synchronously here and cached.
     */
    @Nullable
    private MediaCodecInfo findAudioEncoder(@Nullable final String encoderName) {
        if (encoderName == null) {
            return null;
        }
        if (audioEncoders == null) {
            audioEncoders = AppUtils.findEncodersByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        }
        MediaCodecInfo foundEncoder = null;
        for (int i = 0; i < audioEncoders.length; i++) {
            MediaCodecInfo encoder = audioEncoders[i];
            if (encoder.getName().equals(encoderName)) {
                foundEncoder = encoder;
                break;
            }
        }
        if (foundEncoder == null) {
            return null;
        }
        return foundEncoder;
    }

    /**
     * Returns the display's real pixel width as text; in portrait this is the short side, and
     * populateResolutions uses it as the cap on the heights offered.
     */
    private String getScreenWidthText() {
        final DisplayMetrics displayMetrics = getRealDisplayMetrics();
        final int screenWidth = getWidthPixels(displayMetrics);

        return String.valueOf(screenWidth);
    }

    private DisplayMetrics getRealDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics reports the full display size, including areas used by system bars,
        // rather than the app window size.
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * The quality index is a position in the spinner's "P"-labelled list (resolutionOptions). The
     * height comes from that entry and the width is scaled by the screen's
     * long/short ratio, so width is never below height. For example, 720 on a 1080x1920 screen
     * gives 1280x720.
     */
    private String getResolutionText(int quality) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);

        // Strips the "P" suffix, so "1080P" yields 1080; resolutionOptions must already be filled
        // and quality must be a valid index into it.
        int desiredHeight = Integer.parseInt(resolutionOptions[quality].replace("P", ""));
        float screenAspectRatio = computeAspectRatio(displayMetrics);

        int desiredWidth = alignResolution(desiredHeight, screenAspectRatio);

        return desiredWidth + "x" + desiredHeight;
    }

    private int getWidthPixels(DisplayMetrics displayMetrics) {
        return displayMetrics.widthPixels;
    }

    /**
     * Parses the selected frame-rate label, such as "30", as an int. Throws IllegalStateException
     * if called before setupViews has found the spinner.
     */
    private int getSelectedFrameRate() {
        if (frameRateSpinner == null) {
            throw new IllegalStateException();
        }
        return Integer.parseInt((String) frameRateSpinner.getSelectedItem());
    }

    /**
     * Null before setupViews, which makes findVideoEncoder return null and every validator return
     * early.
     */
    private String getSelectedVideoEncoderName() {
        if (videoEncoderSpinner == null)
            return null;
        return (String) videoEncoderSpinner.getSelectedItem();
    }

    /**
     * Recomputes the long-side-first dimensions of the selected resolution from the current
     * display metrics, for example {1280, 720}; the validators swap them for portrait.
     */
    private int[] getSelectedResolution() {
        if (resolutionSpinner == null) {
            throw new IllegalStateException();
        }
        String[] dimensions = getResolutionText(resolutionSpinner.getSelectedItemPosition()).split("x");
        if (dimensions.length != 2) {
            throw new IllegalArgumentException();
        }
        return new int[]{Integer.parseInt(dimensions[0]), Integer.parseInt(dimensions[1])};
    }

    /**
     * Same lookup as findAudioEncoder, over AVC encoders and the videoEncoders cache.
     */
    @Nullable
    private MediaCodecInfo findVideoEncoder(@Nullable final String encoderName) {
        if (encoderName == null) {
            return null;
        }
        if (videoEncoders == null) {
            videoEncoders = AppUtils.findEncodersByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        MediaCodecInfo foundEncoder = null;
        for (int i = 0; i < videoEncoders.length; i++) {
            MediaCodecInfo encoder = videoEncoders[i];
            if (encoder.getName().equals(encoderName)) {
                foundEncoder = encoder;
                break;
            }
        }
        if (foundEncoder == null) {
            return null;
        }
        return foundEncoder;
    }

    /**
     * Position 1 of the orientation spinner means landscape; any other position, or no spinner
     * yet, counts as portrait.
     */
    private boolean isLandscape() {
        boolean landscape = false;
        if (orientationSpinner != null) {
            landscape = (orientationSpinner.getSelectedItemPosition() == 1);
        }
        return landscape;
    }

    /**
     * The spinner label is passed only for the toast text; the landscape decision uses the
     * position.
     */
    private void onOrientationSelected(NamedSpinner spinner, int position) {
        validateOrientation(position, (String) spinner.getSelectedItem());
    }

    /**
     * The picker is not handed the current value here; on confirm, CountdownListener re-reads
     * SCREEN_RECORDER_COUNTDOWN_TIMER with default 3, a key this class only reads.
     */
    private void showCountdownDialog(View view) {
        final NumberPickerDialog dialog = new NumberPickerDialog(this);
        dialog.setListener(new CountdownListener(this));
        dialog.show();
    }

    private static void onCursorItemClick(View view) {
    }

    /**
     * Turning the switch on without audio permission only opens a non-cancellable prompt: the
     * switch stays on, while the stored flag, audio group and source item are left unchanged until
     * the prompt's outcome is handled by PermissionListener and onRequestPermissionsResult. Every
     * other change, including turning it off, is applied at once.
     */
    private void onAudioSwitchChanged(SwitchButton buttonView, boolean isChecked) {
        if (isChecked && !AppUtils.hasAudioPermissions(this)) {
            final ButtonDialog dialog = new ButtonDialog(this);
            dialog.setCancelable(false);
            dialog.setTitleRes(R.string.permissions);
            dialog.setMessage(getString(R.string.audio_permission_request_message));
            dialog.setListener(new PermissionListener(this));
            dialog.show();

        } else {

            // The audio settings group, the stored flag and the source item are kept in step;
            // setupViews and onRequestPermissionsResult apply the same three together.
            findViewById(R.id.group_audio).setVisibility(isChecked ? View.VISIBLE : View.GONE);

            PrefsHelper.putBoolean(settings, "SCREEN_RECORDER_WITH_AUDIO", isChecked);
            setAudioSourceEnabled(isChecked);
        }
    }

    private void onVideoEncoderSelected(NamedSpinner s, int position) {
        onVideoEncoderChanged((String) s.getSelectedItem());
    }

    private void onAudioEncoderSelected(NamedSpinner s, int position) {
        onAudioEncoderChanged((String) s.getSelectedItem());
    }

    /**
     * Validates the label rebuilt from the position, such as "1280x720", rather than the "720P"
     * text shown in the spinner.
     */
    private void onResolutionSelected(NamedSpinner spinner, int position) {
        validateResolution(position, getResolutionText(spinner.getSelectedItemPosition()));
    }

    private void onFrameRateSelected(final NamedSpinner s, int position) {
        validateFrameRate(position, (String) s.getSelectedItem());
    }

    private void onBitrateSelected(NamedSpinner s, int position) {
        validateBitrate(position, (String) s.getSelectedItem());
    }

    /**
     * Logs each encoder's capabilities, replaces the cache, fills the encoder spinner with codec
     * names and then restores stored positions.
     */
    private void onVideoEncodersLoaded(@NonNull MediaCodecInfo[] encoders) {
        logCodecInfo(encoders, MediaFormat.MIMETYPE_VIDEO_AVC);
        videoEncoders = encoders;
        final SpinnerAdapter adapter = createCodecAdapter(encoders);
        videoEncoderSpinner.setAdapter(adapter);

        // The encoder spinner is restored first, since the resolution, frame-rate and bitrate
        // checks look up whichever encoder name is selected.
        restoreSpinners(
                videoEncoderSpinner,
                resolutionSpinner,
                frameRateSpinner,
                iFrameIntervalSpinner,
                bitrateSpinner
        );
    }

    /**
     * Same sequence as onVideoEncodersLoaded for AAC; the sample-rate, bitrate and profile
     * spinners are restored later by onAudioEncoderChanged, once their lists exist.
     */
    private void onAudioEncodersLoaded(@NonNull MediaCodecInfo[] encoders) {
        logCodecInfo(encoders, MediaFormat.MIMETYPE_AUDIO_AAC);
        audioEncoders = encoders;
        final SpinnerAdapter adapter = createCodecAdapter(encoders);
        audioEncoderSpinner.setAdapter(adapter);

        restoreSpinners(
                audioEncoderSpinner,
                audioChannelSpinner
        );
    }

    /**
     * Writes one info log entry per encoder under tag "@@@": its name, its supported types and,
     * where present, the video size, frame-rate and bitrate ranges or the audio sample rates,
     * bitrate range and maximum channel count.
     */
    private static void logCodecInfo(@NonNull MediaCodecInfo[] encoders, @NonNull final String mime) {
        for (MediaCodecInfo encoder : encoders) {
            StringBuilder b = new StringBuilder(512);
            MediaCodecInfo.CodecCapabilities capabilities = encoder.getCapabilitiesForType(mime);
            b.append("Encoder ");
            b.append('\'');
            b.append(encoder.getName());
            b.append('\'');
            b.append("\n  supported : ");
            b.append(Arrays.toString(encoder.getSupportedTypes()));
            MediaCodecInfo.VideoCapabilities videoCaps = capabilities.getVideoCapabilities();
            if (videoCaps != null) {
                b.append("\n  Video capabilities:");
                b.append("\n  Widths: ");
                b.append(videoCaps.getSupportedWidths());
                b.append("\n  Heights: ");
                b.append(videoCaps.getSupportedHeights());
                b.append("\n  Frame Rates: ");
                b.append(videoCaps.getSupportedFrameRates());
                b.append("\n  Bitrate: ");
                b.append(videoCaps.getBitrateRange());

                // Profile-levels are listed only for AVC; color formats are listed for any codec
                // with video capabilities.
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
                    MediaCodecInfo.CodecProfileLevel[] levels = capabilities.profileLevels;
                    b.append("\n  Profile-levels: ");
                    for (MediaCodecInfo.CodecProfileLevel level : levels) {
                        b.append("\n  ");
                        b.append(AppUtils.profileLevelToString(level));
                    }
                }

                b.append("\n  Color-formats: ");
                for (int cf : capabilities.colorFormats) {
                    b.append("\n  ");
                    b.append(AppUtils.getColorFormatName(cf));
                }

            }
            MediaCodecInfo.AudioCapabilities audioCapabilities = capabilities.getAudioCapabilities();
            if (audioCapabilities != null) {
                b.append("\n Audio capabilities:");
                b.append("\n Sample Rates: ");
                b.append(Arrays.toString(audioCapabilities.getSupportedSampleRates()));
                b.append("\n Bit Rates: ");
                b.append(audioCapabilities.getBitrateRange());
                b.append("\n Max channels: ");
                b.append(audioCapabilities.getMaxInputChannelCount());
            }

            Log.i("@@@", b.toString());
        }
    }

    /**
     * Repopulates the AAC profile, sample-rate and bitrate spinners from the chosen encoder's
     * capabilities, then lets stored positions override the defaults those populate steps select,
     * such as the middle bitrate or 44100 Hz.
     */
    private void onAudioEncoderChanged(@Nullable String encoderName) {
        final MediaCodecInfo encoder = findAudioEncoder(encoderName);
        if (encoder == null) {
            // No encoder with this name.
            aacProfileSpinner.setAdapter(null);
            audioSampleRateSpinner.setAdapter(null);
            audioBitrateSpinner.setAdapter(null);
            return;
        }
        final MediaCodecInfo.CodecCapabilities caps = encoder.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC);

        populateAudioBitrates(caps);
        populateAudioSampleRates(caps);
        populateAacProfiles(caps);

        restoreSpinners(
                audioBitrateSpinner,
                audioSampleRateSpinner,
                aacProfileSpinner
        );
    }

    /**
     * Checks the selected resolution, in the orientation at position, against the selected
     * encoder. Position 1 is landscape and keeps the long side as width; portrait swaps them, so
     * 1280x720 becomes 720 wide and 1280 high. An unsupported size steps the resolution spinner,
     * not the orientation spinner, back one place and shows a toast; a supported one requests the
     * matching screen orientation when the current configuration differs.
     */
    private void validateOrientation(int position, @NonNull String orientation) {
        String encoderName = getSelectedVideoEncoderName();
        MediaCodecInfo encoder = findVideoEncoder(encoderName);
        if (encoder == null) {
            return;
        }
        MediaCodecInfo.CodecCapabilities caps = encoder.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
        int[] dimensions = getSelectedResolution();
        int width, height;
        boolean isLandscape = (position == 1);
        if (isLandscape) {
            width = dimensions[0];
            height = dimensions[1];
        } else {
            width = dimensions[1];
            height = dimensions[0];
        }
        // One position lower, clamped at 0, so a rejection at index 3 moves to 2 and a rejection
        // at index 0 reselects index 0.
        int pos = Math.max(resolutionSpinner.getSelectedItemPosition() - 1, 0);
        if (!videoCaps.isSizeSupported(width, height)) {
            resolutionSpinner.setSelectedPosition(pos);
            showToast(getString(R.string.invalid_size), encoderName, width, height, orientation);
        } else {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (isLandscape && currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (!isLandscape && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Checks the resolution, given as "WxH" with the long side first, in the current orientation:
     * first the size alone, then the size at the selected frame rate. Either failure steps the
     * resolution spinner back one position, clamped at 0, and shows a toast; the size failure also
     * logs the encoder's width and height ranges.
     */
    private void validateResolution(int position, String resolution) {
        String encoderName = getSelectedVideoEncoderName();
        MediaCodecInfo encoder = findVideoEncoder(encoderName);
        if (encoder == null) {
            return;
        }
        MediaCodecInfo.CodecCapabilities caps = encoder.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();

        // Anything but exactly one "x" separator is rejected with IllegalArgumentException.
        String[] dimensions = resolution.split("x");
        if (dimensions.length != 2) {
            throw new IllegalArgumentException();
        }
        int width, height;
        boolean isLandscape = isLandscape();
        if (isLandscape) {
            width = Integer.parseInt(dimensions[0]);
            height = Integer.parseInt(dimensions[1]);
        } else {
            width = Integer.parseInt(dimensions[1]);
            height = Integer.parseInt(dimensions[0]);
        }
        // The frame rate is read from its spinner at call time, so a new resolution is checked
        // against the rate already chosen.
        double fps = getSelectedFrameRate();

        int pos = Math.max(position - 1, 0);
        if (!videoCaps.isSizeSupported(width, height)) {
            resolutionSpinner.setSelectedPosition(pos);
            showToast(getString(R.string.invalid_size), encoderName, width, height, orientationSpinner.getSelectedItem());
            Log.w("@@", encoderName + " height range: " + videoCaps.getSupportedHeights()
                    + "\n width range: " + videoCaps.getSupportedWidths());
        } else if (!videoCaps.areSizeAndRateSupported(width, height, fps)) {
            resolutionSpinner.setSelectedPosition(pos);
            showToast(getString(R.string.invalid_size_fps), encoderName, width, height, orientationSpinner.getSelectedItem(), (int) fps);
        }
    }

    /**
     * The label is in kbps and is compared in bits per second, so "4000" becomes 4000000; the
     * product is an int, so it stays exact only up to 2147483 kbps. A value outside the encoder's
     * bitrate range steps the bitrate spinner back one position, clamped at 0, shows a toast and
     * logs the range.
     */
    private void validateBitrate(int position, @NonNull String bitRateInKbps) {
        String encoderName = getSelectedVideoEncoderName();
        MediaCodecInfo encoder = findVideoEncoder(encoderName);
        if (encoder == null) {
            return;
        }
        MediaCodecInfo.CodecCapabilities caps = encoder.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();

        int bitRate = Integer.parseInt(bitRateInKbps) * 1000;
        int index = Math.max(position - 1, 0);
        if (!videoCaps.getBitrateRange().contains(bitRate)) {
            bitrateSpinner.setSelectedPosition(index);
            showToast(getString(R.string.invalid_bitrate), encoderName, bitRate);
            Log.w("@@", encoderName + " bitrate range: " + videoCaps.getBitrateRange());
        }
    }

    /**
     * Checks the frame rate in two stages: first against the encoder's supported frame-rate range
     * alone, so 90 is refused when that range is [1, 60], then together with the selected
     * resolution in the current orientation. Either failure steps the frame-rate spinner back one
     * position, clamped at 0, and shows its own toast.
     */
    private void validateFrameRate(int position, @NonNull String frameRateText) {
        String encoderName = getSelectedVideoEncoderName();
        MediaCodecInfo encoder = findVideoEncoder(encoderName);
        if (encoder == null) {
            return;
        }
        MediaCodecInfo.CodecCapabilities caps = encoder.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();

        int[] dimensions = getSelectedResolution();
        int fps = Integer.parseInt(frameRateText);
        int width, height;
        boolean isLandscape = isLandscape();
        if (isLandscape) {
            width = dimensions[0];
            height = dimensions[1];
        } else {
            width = dimensions[1];
            height = dimensions[0];
        }

        int index = Math.max(position - 1, 0);
        if (!videoCaps.getSupportedFrameRates().contains(fps)) {
            frameRateSpinner.setSelectedPosition(index);
            showToast(getString(R.string.invalid_frame_rate), encoderName, fps);
        } else if (!videoCaps.areSizeAndRateSupported(width, height, fps)) {
            frameRateSpinner.setSelectedPosition(index);
            showToast(getString(R.string.invalid_size_fps), encoderName, width, height, orientationSpinner.getSelectedItem(), fps);
        }
    }

    /**
     * Rebuilds the AVC profile list for the named encoder, or empties it when no encoder has that
     * name; unlike the audio path, no stored positions are restored here.
     */
    private void onVideoEncoderChanged(@Nullable String encoderName) {
        final MediaCodecInfo encoder = findVideoEncoder(encoderName);
        if (encoder == null) {
            // No encoder with this name.
            avcProfileSpinner.setAdapter(null);
            return;
        }
        final MediaCodecInfo.CodecCapabilities caps = encoder.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

        populateAvcProfiles(caps);
    }

    /**
     * The names come from AppUtils.getAacProfileNames and do not depend on the capabilities passed
     * in.
     */
    private void populateAacProfiles(@NonNull MediaCodecInfo.CodecCapabilities capabilities) {
        String[] profileLevels = AppUtils.getAacProfileNames();
        SpinnerAdapter adapter = aacProfileSpinner.getAdapter();
        // An existing ArrayAdapter is refilled in place, with change notifications paused during
        // clear and addAll so that observers see one notifyDataSetChanged instead of one per call;
        // otherwise a new adapter is created and set.
        if (adapter != null && adapter instanceof ArrayAdapter) {
            ArrayAdapter<String> arrayAdapter = (ArrayAdapter) adapter;
            arrayAdapter.setNotifyOnChange(false);
            arrayAdapter.clear();
            arrayAdapter.addAll(profileLevels);
            arrayAdapter.notifyDataSetChanged();
        } else {
            final ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
            itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            itemAdapter.addAll(profileLevels);
            aacProfileSpinner.setAdapter(itemAdapter);
        }
    }

    /**
     * Builds a kbps list stepping by the lower bound, which is raised to at least 80. For a range
     * of 8000 to 320000 bps: min is 80 and max is 320, so the steps are 80, 160 and 240, then 320
     * is appended, and the middle entry, index 2 (240), is selected.
     */
    private void populateAudioBitrates(@NonNull MediaCodecInfo.CodecCapabilities capabilities) {
        MediaCodecInfo.AudioCapabilities audioCapabilities = capabilities.getAudioCapabilities();

        Range<Integer> bitRateRange = audioCapabilities.getBitrateRange();

        int min = Math.max(bitRateRange.getLower() / 1000, 80);
        int max = bitRateRange.getUpper() / 1000;

        List<Integer> bitRates = new ArrayList<>();
        // The loop stops below max and max is appended once afterwards, so max is never listed
        // twice; if max is at or below min, the list holds max alone.
        for (int rate = min; rate < max; rate += min) {
            bitRates.add(rate);
        }
        bitRates.add(max);

        // Reuses an existing ArrayAdapter as populateAacProfiles does; otherwise a new one is
        // created below.
        SpinnerAdapter spinnerAdapter = audioBitrateSpinner.getAdapter();
        boolean adapterCreated = false;
        if (spinnerAdapter != null && spinnerAdapter instanceof ArrayAdapter) {
            @SuppressWarnings("unchecked")
            ArrayAdapter<Integer> aa = (ArrayAdapter<Integer>) spinnerAdapter;
            aa.setNotifyOnChange(false);
            aa.clear();
            aa.addAll(bitRates);
            aa.notifyDataSetChanged();
        } else {
            adapterCreated = true;
        }
        if (adapterCreated) {
            final ArrayAdapter<Integer> itemAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
            itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            itemAdapter.addAll(bitRates);
            audioBitrateSpinner.setAdapter(itemAdapter);
        }
        // size / 2 picks the middle entry, or the upper of the two middle entries for an even
        // count, so 4 entries select index 2.
        audioBitrateSpinner.setSelectedPosition(bitRates.size() / 2);

    }

    /**
     * Fills the AVC profile spinner with "Default" at index 0, followed by each reported
     * profile-level, so profile i sits at index i + 1. With no profile-levels, the spinner is only
     * disabled and keeps its previous items.
     */
    private void populateAvcProfiles(@NonNull MediaCodecInfo.CodecCapabilities capabilities) {
        MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
        if (profileLevels == null || profileLevels.length == 0) {
            avcProfileSpinner.setEnabled(false);
            return;
        }
        avcProfileSpinner.setEnabled(true);
        String[] items = new String[profileLevels.length + 1];
        items[0] = "Default";
        for (int i = 0; i < profileLevels.length; i++) {
            MediaCodecInfo.CodecProfileLevel profileLevel = profileLevels[i];
            items[i + 1] = AppUtils.profileLevelToString(profileLevel);
        }
        SpinnerAdapter adapter = avcProfileSpinner.getAdapter();
        if (adapter != null && adapter instanceof ArrayAdapter) {
            ArrayAdapter<String> arrayAdapter = (ArrayAdapter) adapter;
            arrayAdapter.setNotifyOnChange(false);
            arrayAdapter.clear();
            arrayAdapter.addAll(items);
            arrayAdapter.notifyDataSetChanged();
        } else {
            final ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
            itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            itemAdapter.addAll(items);
            avcProfileSpinner.setAdapter(itemAdapter);
        }
    }

    /**
     * Lists the encoder's supported sample rates in their reported order and selects 44100 Hz if
     * present.
     */
    private void populateAudioSampleRates(@NonNull MediaCodecInfo.CodecCapabilities capabilities) {
        MediaCodecInfo.AudioCapabilities audioCapabilities = capabilities.getAudioCapabilities();

        int[] sampleRates = audioCapabilities.getSupportedSampleRates();

        List<Integer> sampleRateList = new ArrayList<>(sampleRates.length);

        // Stays -1 when 44100 is not among the rates, and -1 is passed to setSelectedPosition as
        // is.
        int pos = -1;

        for (int i = 0, sampleRatesLength = sampleRates.length; i < sampleRatesLength; i++) {
            int sampleRate = sampleRates[i];
            if (sampleRate == 44100) {
                pos = i;
            }
            sampleRateList.add(sampleRate);
        }

        SpinnerAdapter spinnerAdapter = audioSampleRateSpinner.getAdapter();
        boolean adapterCreated = false;
        if (spinnerAdapter != null && spinnerAdapter instanceof ArrayAdapter) {
            @SuppressWarnings("unchecked")
            ArrayAdapter<Integer> aa = (ArrayAdapter) spinnerAdapter;
            aa.setNotifyOnChange(false);
            aa.clear();
            aa.addAll(sampleRateList);
            aa.notifyDataSetChanged();
        } else {
            adapterCreated = true;
        }
        if (adapterCreated) {
            final ArrayAdapter<Integer> itemAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
            itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            itemAdapter.addAll(sampleRateList);
            audioSampleRateSpinner.setAdapter(itemAdapter);
        }
        audioSampleRateSpinner.setSelectedPosition(pos);
    }

    /**
     * Positions are stored in the default SharedPreferences under the spinner's resource entry
     * name, the same key that saveSpinnerSelection writes. A stored position is used only when the
     * spinner already has an adapter; otherwise resolution falls back to defaultResolutionIndex,
     * bitrate and frame rate fall back to index 1, and the other spinners keep their current
     * selection.
     */
    private void restoreSpinnerSelection(@NonNull SharedPreferences prefs, @NonNull NamedSpinner spinner) {
        final int id = spinner.getId();
        final String key = getResources().getResourceEntryName(id);
        final int storedPosition = prefs.getInt(key, -1);
        if (storedPosition >= 0 && spinner.getAdapter() != null) {
            spinner.setSelectedPosition(storedPosition);
        } else {
            if (id == R.id.spinner_resolution) {
                spinner.setSelectedPosition(defaultResolutionIndex);
            } else if (id == R.id.bitrateLevel) {
                spinner.setSelectedPosition(1);
            } else if (id == R.id.spinner_frame_rate) {
                spinner.setSelectedPosition(1);
            }
        }
    }

    /**
     * Restores the spinners in argument order, which is what lets callers put the encoder spinner
     * first.
     */
    private void restoreSpinners(NamedSpinner... spinners) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        for (NamedSpinner spinner : spinners) {
            restoreSpinnerSelection(prefs, spinner);
        }
    }

    /**
     * Stores selected values, not positions, except for the encoder and resolution entries. The
     * audio values are written only when both the switch and the stored flag are on. The
     * sample-rate and bitrate spinners hold Integer items, which are unboxed here when one is
     * selected; before the encoder list loads, or for an unknown encoder, they hold none.
     */
    private void saveSettings() {
        //video
        PrefsHelper.putInt(settings, "SCREEN_RECORDER_VIDEO_ENCODER_POSITION", videoEncoderSpinner.getSelectedItemPosition());
        // The encoder name is cast to String, which matches the String items that
        // createCodecAdapter supplies.
        PrefsHelper.putString(settings, "SCREEN_RECORDER_VIDEO_ENCODER", (String) videoEncoderSpinner.getSelectedItem());
        PrefsHelper.putInt(settings, "SCREEN_RECORDER_VIDEO_RESOLUTION_POSITION", resolutionSpinner.getSelectedItemPosition());
        PrefsHelper.putString(settings, "SCREEN_RECORDER_VIDEO_BITRATE", (String) bitrateSpinner.getSelectedItem());
        PrefsHelper.putString(settings, "SCREEN_RECORDER_VIDEO_FRAME_RATE", (String) frameRateSpinner.getSelectedItem());
        PrefsHelper.putString(settings, "SCREEN_RECORDER_VIDEO_IFRAME_INTERVAL", (String) iFrameIntervalSpinner.getSelectedItem());
        PrefsHelper.putString(settings, "SCREEN_RECORDER_VIDEO_AVCPROFILE", (String) avcProfileSpinner.getSelectedItem());
        PrefsHelper.putString(settings, "SCREEN_RECORDER_VIDEO_ORIENTATION", (String) orientationSpinner.getSelectedItem());

        //audio
        boolean withAudio = PrefsHelper.getBoolean(settings, "SCREEN_RECORDER_WITH_AUDIO", false);
        // The flag is written by onAudioSwitchChanged and onRequestPermissionsResult; requiring it
        // as well as the switch skips the audio values while the switch is on but a pending
        // permission request has not yet set the flag.
        if (audioSwitch.isChecked() && withAudio) {
            if (audioEncoderSpinner != null) {
                PrefsHelper.putString(settings, "SCREEN_RECORDER_AUDIO_ENCODER", (String) audioEncoderSpinner.getSelectedItem());
                PrefsHelper.putInt(settings, "SCREEN_RECORDER_AUDIO_ENCODER_POSITION", audioEncoderSpinner.getSelectedItemPosition());
            }
            if (audioChannelSpinner != null) {
                PrefsHelper.putString(settings, "SCREEN_RECORDER_AUDIO_CHANNEL", (String) audioChannelSpinner.getSelectedItem());
            }
            if (audioSampleRateSpinner != null && audioSampleRateSpinner.getSelectedItem() != null) {
                PrefsHelper.putInt(settings, "SCREEN_RECORDER_AUDIO_SAMPLE_RATE", (int) audioSampleRateSpinner.getSelectedItem());
            }
            if (audioBitrateSpinner != null && audioBitrateSpinner.getSelectedItem() != null) {
                PrefsHelper.putInt(settings, "SCREEN_RECORDER_AUDIO_BITRATE", (int) audioBitrateSpinner.getSelectedItem());
            }
            if (aacProfileSpinner != null) {
                PrefsHelper.putString(settings, "SCREEN_RECORDER_AUDIO_AACPROFILE", (String) aacProfileSpinner.getSelectedItem());
            }

        }
    }

    /**
     * Skips a negative position, so a spinner with nothing selected leaves its previous stored
     * value in place.
     */
    private void saveSpinnerSelection(@NonNull SharedPreferences.Editor editor, @NonNull NamedSpinner spinner) {
        final int id = spinner.getId();
        final String key = getResources().getResourceEntryName(id);
        final int position = spinner.getSelectedItemPosition();
        if (position >= 0) {
            editor.putInt(key, position);
        }
    }

    /**
     * Positions go to the default SharedPreferences, not to settings, and the orientation and AVC
     * profile spinners are not part of this list. The audio switch state is stored under its own
     * resource entry name, and apply writes asynchronously.
     */
    private void saveAllSpinners() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        NamedSpinner[] spinners = new NamedSpinner[]{
                resolutionSpinner,
                frameRateSpinner,
                iFrameIntervalSpinner,
                bitrateSpinner,
                audioBitrateSpinner,
                audioSampleRateSpinner,
                audioChannelSpinner,
                videoEncoderSpinner,
                audioEncoderSpinner,
                aacProfileSpinner
        };
        for (NamedSpinner spinner : spinners) {
            saveSpinnerSelection(editor, spinner);
        }
        editor.putBoolean(getResources().getResourceEntryName(audioSwitch.getId()), audioSwitch.isChecked());
        editor.apply();
    }

    /**
     * Shown each time audio source index 1 is chosen; confirming sets
     * KEY_SHOW_INTERNAL_AUDIO_WARNING, and cancelling does nothing.
     */
    private void showAudioWarning() {
        final ButtonDialog dialog = new ButtonDialog(this);
        dialog.setCancelable(true);
        dialog.setTitleRes(R.string.warning);
        dialog.setMessage(getString(R.string.record_device_audio_warning));
        dialog.setButtonMode(ButtonDialog.ButtonMode.ONE_BUTTON);
        dialog.setListener(new DialogListener() {
            @Override
            public void onConfirm() {
                PrefsHelper.putBoolean(settings, "KEY_SHOW_INTERNAL_AUDIO_WARNING", true);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    /**
     * Formats text with args in Locale.US and shows it, using the long duration when the default
     * locale's country is "BR". Only a missing argument is caught, and in that case the
     * unformatted text is shown.
     */
    private void showToast(String text, Object... args) {
        final boolean isToastLong = Locale.getDefault().getCountry().equals("BR");
        final int duration = isToastLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        if (args.length > 0) {
            try {
                text = String.format(Locale.US, text, args);
            } catch (MissingFormatArgumentException e) {
                e.printStackTrace();
            }
        }
        Toast toast = Toast.makeText(this, text, duration);
        // Off the main thread, showing is posted to the UI thread; on the main thread, the toast
        // shows directly.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(toast::show);
        } else {
            toast.show();
        }
    }

    /**
     * Dims the audio source item to 30% opacity as well as disabling it, so the off state can be
     * seen.
     */
    private void setAudioSourceEnabled(boolean enabled) {
        audioSourceItem.setAlpha(enabled ? 1 : 0.3f);
        audioSourceItem.setEnabled(enabled);
    }

    /**
     * Must run after initViews, since it reads settings. The stored audio flag, countdown value
     * and current orientation are applied before the selection listeners are attached, and
     * populateResolutions runs last, after the resolution spinner has been found.
     */
    private void setupViews() {
        setupAudioSourceItem();
        countdownItem = findViewById(R.id.menu_item_countdown);
        countdownItem.setSubtitle(PrefsHelper.getInt(settings, "SCREEN_RECORDER_COUNTDOWN_TIMER", 3) + "s");
        countdownItem.setOnClickListener(this::showCountdownDialog);
        cursorItem = findViewById(R.id.menu_item_cursor);
        cursorItem.setSubtitle(AppUtils.getScreenshotDirectory());
        cursorItem.setOnClickListener(RecorderScreenActivity::onCursorItemClick);

        videoEncoderSpinner = findViewById(R.id.spinner_video_encoder);
        resolutionSpinner = findViewById(R.id.spinner_resolution);
        frameRateSpinner = findViewById(R.id.spinner_frame_rate);
        iFrameIntervalSpinner = findViewById(R.id.spinner_iframe_interval);
        bitrateSpinner = findViewById(R.id.bitrateLevel);
        orientationSpinner = findViewById(R.id.spinner_orientation);
        audioEncoderSpinner = findViewById(R.id.spinner_audio_encoder);
        avcProfileSpinner = findViewById(R.id.spinner_avc_profile);
        audioBitrateSpinner = findViewById(R.id.spinner_audio_bitrate);
        audioSampleRateSpinner = findViewById(R.id.spinner_audio_sample_rate);
        aacProfileSpinner = findViewById(R.id.spinner_aac_profile);
        audioChannelSpinner = findViewById(R.id.spinner_audio_channel);

        audioSwitch = findViewById(R.id.switch_record_audio);

        boolean withAudio = PrefsHelper.getBoolean(settings, "SCREEN_RECORDER_WITH_AUDIO", false);
        setAudioSourceEnabled(withAudio);

        // Checked before the listener is attached, so this initial value does not go through
        // onAudioSwitchChanged.
        audioSwitch.setChecked(withAudio);
        audioSwitch.setOnCheckedChangeListener(this::onAudioSwitchChanged);

        findViewById(R.id.group_audio).setVisibility(withAudio ? View.VISIBLE : View.GONE);

        // The orientation spinner moves to landscape when the activity starts in landscape; in
        // portrait it keeps its initial position.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationSpinner.setSelectedPosition(1);
        }

        videoEncoderSpinner.setOnItemSelectedListener(this::onVideoEncoderSelected);
        audioEncoderSpinner.setOnItemSelectedListener(this::onAudioEncoderSelected);
        resolutionSpinner.setOnItemSelectedListener(this::onResolutionSelected);
        frameRateSpinner.setOnItemSelectedListener(this::onFrameRateSelected);
        bitrateSpinner.setOnItemSelectedListener(this::onBitrateSelected);
        orientationSpinner.setOnItemSelectedListener(this::onOrientationSelected);

        populateResolutions();
    }

    /**
     * Multiplies the height by the long/short ratio, truncates, and rounds down to a multiple of
     * 16; a result below 16 is kept as is. On a 1080x2340 screen, 720 × 2.1666667 truncates to
     * 1560, which becomes 97 × 16 = 1552.
     */
    private int alignResolution(int desiredHeight, float screenAspectRatio) {
        int result = (int) (desiredHeight * screenAspectRatio);
        int moduloVal = result / 16;
        if (moduloVal != 0) {
            result = moduloVal * 16;
        }
        return result;
    }

    /**
     * The audio source item is hidden below Q and shown otherwise. Its subtitle is the
     * audio_source_options entry at the stored position, default 0, which must be a valid index
     * into that array.
     */
    private void setupAudioSourceItem() {
        audioSourceItem = findViewById(R.id.menu_item_audio_source);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            audioSourceItem.setVisibility(View.GONE);
        } else {
            audioSourceItem.setVisibility(View.VISIBLE);
        }
        int audioSourcePosition = PrefsHelper.getInt(settings, "SCREEN_RECORDER_AUDIO_SOURCE_POSITION", 0);
        audioSourceItem.setSubtitle(getResources().getStringArray(R.array.audio_source_options)[audioSourcePosition]);
        audioSourceItem.setOnClickListener(new View.OnClickListener() {
            // Stores the chosen index, updates the subtitle from the same array and dismisses the
            // dialog; index 1 first opens the device-audio warning.
            private void onAudioSourceChosen(DialogInterface dialog, int which) {
                if (which == 1) {
                    showAudioWarning();
                }
                PrefsHelper.putInt(settings, "SCREEN_RECORDER_AUDIO_SOURCE_POSITION", which);
                audioSourceItem.setSubtitle(getResources().getStringArray(R.array.audio_source_options)[which]);
                audioSourceDialog.dismiss();
            }

            @Override
            public void onClick(View v) {
                // A new chooser is built on each click, preselecting the stored position.
                int pos = PrefsHelper.getInt(settings, "SCREEN_RECORDER_AUDIO_SOURCE_POSITION", 0);
                audioSourceDialog = new AlertDialog.Builder(RecorderScreenActivity.this)
                        .setTitle(R.string.audio_source)
                        .setSingleChoiceItems(R.array.audio_source_options, pos, (dialog, which) -> onAudioSourceChosen(dialog, which))
                        .create();
                audioSourceDialog.show();
            }
        });
    }

    /**
     * Keeps each configured height that is no greater than the screen width in pixels, in resource
     * order, and appends the screen width itself when absent. If the array held 480, 720, 1080 and
     * 1440, a 1200-wide screen would get 480P, 720P, 1080P and 1200P, while on a 1080-wide screen
     * 1080P is already present and nothing is appended. Every array entry must be a plain integer.
     */
    private void populateResolutions() {
        final ArrayList<String> list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.resolution_options)));
        final ArrayList<String> result = new ArrayList<>();
        final ArrayList<String> heights = new ArrayList<>();
        final String screenWidthText = getScreenWidthText();
        for (String height : list) {
            if (Integer.parseInt(height) <= Integer.parseInt(screenWidthText)) {
                result.add(height + "P");
                heights.add(height);
            }
        }
        if (!heights.contains(screenWidthText)) {
            result.add(screenWidthText + "P");
            heights.add(screenWidthText);
        }
        resolutionOptions = new String[result.size()];
        resolutionOptions = result.toArray(resolutionOptions);
        final ArrayAdapter<String> itemAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
        itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        itemAdapter.addAll(resolutionOptions);
        resolutionSpinner.setAdapter(itemAdapter);
        if (resolutionOptions.length >= 1) {
            defaultResolutionIndex = 1;
        } else {
            defaultResolutionIndex = 0;
        }
    }

    /**
     * Adapter over the codec names in the order of codecInfos, so encoder spinner positions follow
     * the encoder list.
     */
    private SpinnerAdapter createCodecAdapter(@NonNull MediaCodecInfo[] codecInfos) {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, AppUtils.getCodecNames(codecInfos));
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return arrayAdapter;
    }

    /**
     * Returns the long side over the short side, so the ratio is at least 1; 1080x1920 gives
     * 1.7777778 in either orientation.
     */
    private float computeAspectRatio(DisplayMetrics displayMetrics) {
        final float width = (displayMetrics.widthPixels);
        final float height = (displayMetrics.heightPixels);
        float screenAspectRatio;
        if (width > height) {
            screenAspectRatio = (width / height);
        } else {
            screenAspectRatio = (height / width);
        }
        return screenAspectRatio;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_screen_record_settings;
    }

    @Override
    public int getTitleResId() {
        return R.string.screen_recorder_settings;
    }

    /**
     * Only assigns settings, which setupListeners depends on through setupViews.
     */
    @Override
    public void initViews() {
        settings = AppUtils.getPrefs(this);
    }

    /**
     * The start button is disabled for the first 500 ms, then enabled by a post to the main
     * looper. The encoder lists load asynchronously afterwards; until their callbacks arrive, the
     * validators fill the caches synchronously on first use.
     */
    @Override
    public void setupListeners() {
        loadAd();
        setupViews();

        startButton = findViewById(R.id.startButton);
        startButton.setEnabled(false);
        Handler handler=new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startButton.setEnabled(true);
            }
        },500);
        // Saves the named values first, then the spinner positions, and confirms with a fixed
        // English toast.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
                saveAllSpinners();
                Toast.makeText(RecorderScreenActivity.this, "Save Recorder Settings ok.", Toast.LENGTH_SHORT).show();

            }
        });

        AppUtils.findEncodersAsync(MediaFormat.MIMETYPE_VIDEO_AVC, this::onVideoEncodersLoaded);
        AppUtils.findEncodersAsync(MediaFormat.MIMETYPE_AUDIO_AAC, this::onAudioEncodersLoaded);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    /**
     * Keeps the orientation spinner matching the new configuration, index 1 for landscape and 0
     * for portrait, and reapplies the scroll view padding from dimension resources, which may
     * differ per configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationSpinner.setSelectedPosition(1);
        } else {
            orientationSpinner.setSelectedPosition(0);
        }

        int paddingLR = (int)getResources().getDimension(R.dimen.padding_20);
        int paddingTB = (int)getResources().getDimension(R.dimen.padding_30);

        findViewById(R.id.nestedScrollView).setPadding(paddingLR, paddingTB, paddingLR, paddingTB);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdManager.getInstance(this).register(this);
    }

    /**
     * Persists both stores, as the start button does, but in the reverse order.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveAllSpinners();
        saveSettings();
    }

    /**
     * Handles only request code 9999 from PermissionListener. The grant is judged by rechecking
     * the permissions, not from grantResults. Success applies the same audio group, flag and
     * source-item changes as turning the switch on, plus checking the switch; denial unchecks the
     * switch and disables the source item.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 9999) {
            boolean allowed = AppUtils.hasAudioPermissions(RecorderScreenActivity.this);
            if (allowed) {
                audioSwitch.setChecked(true);
                findViewById(R.id.group_audio).setVisibility(View.VISIBLE);
                PrefsHelper.putBoolean(settings, "SCREEN_RECORDER_WITH_AUDIO", true);
                setAudioSourceEnabled(true);
            } else {
                audioSwitch.setChecked(false);
                setAudioSourceEnabled(false);
            }
        }
    }

}
