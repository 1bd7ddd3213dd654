/*
 * Checks the screen-recorder settings screen against a codec list the test builds. Before each
 * test it registers one AVC video encoder and one AAC audio encoder, and it makes AsyncTask work
 * run at once so the encoder lists fill during setup. open() reaches the screen as a user does,
 * through the main screen's card, and keeps the controller so a test can close the screen. Each
 * choice sets a spinner position and idles the main looper. The results are then read back from
 * the spinners, the toasts, the requested orientation and the shared preferences that the start
 * button writes.
 */
package com.branonia.screenrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.branonia.easytouch.MainActivity;
import com.branonia.easytouch.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * A 540x960 screen: the resolution list is 240P, 360P, 480P and the appended screen width 540P.
 * The AVC encoder takes up to 720 wide and 960 high, 1-30 fps, 14 Mbps (Baseline level 3.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class RecorderScreenActivityTest {
    /**
     * The two permissions in the order the screen requests them; the permission checks compare the
     * whole array.
     */
    private static final String[] AUDIO = {"android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS"};
    private ActivityController<RecorderScreenActivity> controller;

    @Before
    public void registerEncoders() {
        // A 1-30 frame-rate range puts 60 fps out of range for this encoder, which the frame-rate
        // test relies on.
        addVideoEncoder("avc.enc", "1-30");
        MediaFormat audio = new MediaFormat();
        audio.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.enc").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio).setIsEncoder(true).build()).build());
        // Running tasks on the calling thread has the encoder lists ready once setup returns. One
        // test swaps in an executor that drops tasks, to see the screen before the lists load.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds an AVC encoder at most 720 wide and 960 high with the given frame-rate range string.
     * Its single Baseline level 3.1 entry also limits bitrate, and the rate at larger sizes, as
     * the toasts in the tests show.
     */
    private static void addVideoEncoder(String name, String frameRates) {
        MediaFormat video = new MediaFormat();
        video.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        video.setInteger(MediaFormat.KEY_WIDTH, 720);
        video.setInteger(MediaFormat.KEY_HEIGHT, 960);
        video.setString("frame-rate-range", frameRates);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video).setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[]{level}).setColorFormats(new int[]{21}).build()).build());
    }

    /**
     * The same preferences file the screen saves into, opened in private mode (0), so the asserts
     * see what the start button stored.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cleanerstudio.easytouch.virtualhomebutton.pref", 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The way the app opens the screen: the main screen's recorder card (storage allowed on API 35). */
    private RecorderScreenActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card must start the recorder screen directly; the started component is checked
        // before the screen is built from that intent.
        main.findViewById(R.id.screen_recorder_card).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RecorderScreenActivity.class.getName(), next.getComponent().getClassName());
        // The controller is kept so a test can pause, stop and destroy this instance before
        // opening another.
        controller = Robolectric.buildActivity(RecorderScreenActivity.class, next).setup();
        // Idling runs what setup posted, such as filling the spinners from the loaded encoder
        // lists.
        idle();
        return controller.get();
    }

    private static Spinner spinner(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * The spinner's selection listener runs through the main looper, so the idle lets any step
     * back and its toast happen before the checks.
     */
    private static void select(Activity a, int id, int position) {
        spinner(a, id).setSelection(position);
        idle();
    }

    private static String subtitle(Activity a, int id) {
        // Each menu item's shown value sits in an inner view with id subtitle, such as "3s" for
        // the countdown.
        return ((TextView) a.findViewById(id).findViewById(R.id.subtitle)).getText().toString();
    }

    @Test
    public void cardOpensTheSettingsWithTheEncoderLists() {
        RecorderScreenActivity a = open();
        assertEquals("avc.enc", spinner(a, R.id.spinner_video_encoder).getSelectedItem());
        assertEquals("aac.enc", spinner(a, R.id.spinner_audio_encoder).getSelectedItem());
        assertEquals(2, spinner(a, R.id.spinner_avc_profile).getCount());
        // A 540x960 screen gives four resolutions: three fixed entries plus the screen width. The
        // defaults are 360P, 30 fps and 4000.
        assertEquals(4, spinner(a, R.id.spinner_resolution).getCount());
        assertEquals("360P", spinner(a, R.id.spinner_resolution).getSelectedItem());
        assertEquals("30", spinner(a, R.id.spinner_frame_rate).getSelectedItem());
        assertEquals("4000", spinner(a, R.id.bitrateLevel).getSelectedItem());
        assertEquals("3s", subtitle(a, R.id.menu_item_countdown));
        // No toast means none of the defaults was stepped back against the encoder's limits.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void frameRateAndBitrateOutsideTheEncoderRangeStepBackWithAToast() {
        // A second encoder taking 1-60 fps is added before open(), so it appears at position 1 of
        // the encoder list for the last part.
        addVideoEncoder("avc60.enc", "1-60");
        RecorderScreenActivity a = open();
        // Position 2 is 60 fps, outside 1-30, so the selection returns to 30 and the toast names
        // the selected encoder.
        select(a, R.id.spinner_frame_rate, 2);
        assertEquals("30", spinner(a, R.id.spinner_frame_rate).getSelectedItem());
        assertEquals("avc.enc does not support 60 fps", ShadowToast.getTextOfLatestToast());
        // Position 3 is 16000, that is 16000000 bps, above the 14 Mbps the level allows, so the
        // spinner steps back to 8000.
        select(a, R.id.bitrateLevel, 3);
        assertEquals("8000", spinner(a, R.id.bitrateLevel).getSelectedItem());
        assertEquals("avc.enc does not support a bitrate of 16000000 bps", ShadowToast.getTextOfLatestToast());
        // An encoder taking 60 fps, but not at 540x960 (level 3.1): the rate steps back, the size in the toast.
        select(a, R.id.spinner_video_encoder, 1);
        // 540P upright is 540x960, inside 720x960, so this pick stays; only the 60 fps chosen next
        // fails, because of the size.
        select(a, R.id.spinner_resolution, 3);
        select(a, R.id.spinner_frame_rate, 2);
        assertEquals("30", spinner(a, R.id.spinner_frame_rate).getSelectedItem());
        assertEquals("avc60.enc does not support 540x960 (Portrait) at 60 fps", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resolutionAndOrientationAreCheckedAgainstTheEncoderSizes() {
        RecorderScreenActivity a = open();
        // 360P lying down is 640x360, which the encoder takes: the screen turns.
        select(a, R.id.spinner_orientation, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        select(a, R.id.spinner_orientation, 0);
        // The appended 540P is 540x960 upright, which fits.
        select(a, R.id.spinner_resolution, 3);
        assertEquals("540P", spinner(a, R.id.spinner_resolution).getSelectedItem());
        assertEquals(0, ShadowToast.shownToastCount());
        // Lying down it is 960x540, too wide: the resolution steps back until it fits.
        select(a, R.id.spinner_orientation, 1);
        // showedToast matches any toast shown so far, not only the latest one.
        assertTrue(ShadowToast.showedToast("avc.enc does not support 960x540 (Landscape)"));
        assertEquals("360P", spinner(a, R.id.spinner_resolution).getSelectedItem());
    }

    @Test
    public void audioSwitchAsksForThePermissionsAndFollowsTheAnswer() {
        RecorderScreenActivity a = open();
        View group = a.findViewById(R.id.group_audio);
        // The first pass denies and the second grants. Each pass clicks the switch, confirms the
        // explanation dialog and answers request code 9999 by hand.
        for (boolean granted : new boolean[]{false, true}) {
            a.findViewById(R.id.switch_record_audio).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
            assertEquals(9999, shadowOf(a).getLastRequestedPermission().requestCode);
            assertArrayEquals(AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions);
            if (granted) {
                // Granting in the shadow as well makes the permission check agree with the result
                // handed in next.
                shadowOf(a.getApplication()).grantPermissions(AUDIO);
            }
            // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, one per requested permission.
            a.onRequestPermissionsResult(9999, AUDIO, new int[]{granted ? 0 : -1, granted ? 0 : -1});
            idle();
            assertEquals(granted, ((com.branonia.widget.SwitchButton) a.findViewById(R.id.switch_record_audio)).isChecked());
            assertEquals(granted ? View.VISIBLE : View.GONE, group.getVisibility());
            // The default given is the opposite of the expected value, so the assert fails if the
            // key was never written.
            assertEquals(granted, prefs().getBoolean("SCREEN_RECORDER_WITH_AUDIO", !granted));
        }
        // The shown group fills from the AAC encoder, the middle bitrate and 44100 Hz preselected.
        assertEquals(320, spinner(a, R.id.spinner_audio_bitrate).getSelectedItem());
        assertEquals(44100, spinner(a, R.id.spinner_audio_sample_rate).getSelectedItem());
    }

    @Test
    public void audioOnBeforeTheEncoderListsLoadIsSavedAndLeft() {
        // Tasks are dropped, so the encoder lists never load. Turning audio on and saving must
        // still work, and must leave the sample rate unstored, so the -1 default comes back.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
        RecorderScreenActivity a = open();
        a.findViewById(R.id.switch_record_audio).performClick();
        idle();
        a.findViewById(R.id.startButton).performClick();
        assertEquals("Save Recorder Settings ok.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, prefs().getInt("SCREEN_RECORDER_AUDIO_SAMPLE_RATE", -1));
        // Pause, stop and destroy run the screen's teardown while its lists are still empty.
        controller.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so the picker lays out as on a phone
    public void choicesAreStoredOnSaveAndShownOnReopen() {
        // Granting audio first lets the switch turn on without a permission round.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
        RecorderScreenActivity a = open();
        a.findViewById(R.id.switch_record_audio).performClick();
        idle();
        // Each pair is a spinner id and a position, which map to the stored values asserted below.
        // For example, frame rate 0 is "15", bitrate 0 is "2000", I-frame interval 2 is "5", audio
        // bitrate 1 is 160 and sample rate 9 is 48000.
        int[][] choices = {{R.id.spinner_resolution, 0}, {R.id.spinner_frame_rate, 0}, {R.id.bitrateLevel, 0},
                {R.id.spinner_iframe_interval, 2}, {R.id.spinner_audio_bitrate, 1}, {R.id.spinner_audio_sample_rate, 9},
                {R.id.spinner_audio_channel, 1}};
        for (int[] choice : choices) {
            select(a, choice[0], choice[1]);
        }
        a.findViewById(R.id.menu_item_countdown).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        idle();
        // The dialog is wide enough for each button's label on one line
        assertEquals(1, ((TextView) picker.findViewById(R.id.cancelButton)).getLineCount());
        assertEquals(1, ((TextView) picker.findViewById(R.id.confirmButton)).getLineCount());
        ((NumberPicker) picker.findViewById(R.id.picker)).setValue(7);
        picker.findViewById(R.id.confirmButton).performClick();
        assertEquals("7s", subtitle(a, R.id.menu_item_countdown));
        a.findViewById(R.id.menu_item_audio_source).performClick();
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking item 1 of the audio source list opens a dialog titled Warning; on reopen the
        // item reads "Device audio".
        sources.performItemClick(sources.getChildAt(1), 1, 1);
        idle();
        assertEquals("Warning", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        a.findViewById(R.id.startButton).performClick();
        assertEquals("Save Recorder Settings ok.", ShadowToast.getTextOfLatestToast());
        assertEquals("15", prefs().getString("SCREEN_RECORDER_VIDEO_FRAME_RATE", null));
        assertEquals("2000", prefs().getString("SCREEN_RECORDER_VIDEO_BITRATE", null));
        assertEquals("5", prefs().getString("SCREEN_RECORDER_VIDEO_IFRAME_INTERVAL", null));
        assertEquals(0, prefs().getInt("SCREEN_RECORDER_VIDEO_RESOLUTION_POSITION", -1));
        assertEquals(160, prefs().getInt("SCREEN_RECORDER_AUDIO_BITRATE", 0));
        assertEquals(48000, prefs().getInt("SCREEN_RECORDER_AUDIO_SAMPLE_RATE", 0));
        assertEquals("2", prefs().getString("SCREEN_RECORDER_AUDIO_CHANNEL", null));
        assertEquals(7, prefs().getInt("SCREEN_RECORDER_COUNTDOWN_TIMER", 0));
        assertEquals(1, prefs().getInt("SCREEN_RECORDER_AUDIO_SOURCE_POSITION", 0));
        // Destroying this instance first means the reopened screen can only get the choices from
        // the stored preferences.
        controller.pause().stop().destroy();

        RecorderScreenActivity again = open();
        for (int[] choice : choices) {
            // Each spinner comes back at the position chosen before saving.
            assertEquals(choice[1], spinner(again, choice[0]).getSelectedItemPosition());
        }
        assertEquals("7s", subtitle(again, R.id.menu_item_countdown));
        assertEquals("Device audio", subtitle(again, R.id.menu_item_audio_source));
    }
}
