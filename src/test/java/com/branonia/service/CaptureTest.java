/*
 * Runs the floating-button service through screenshot and screen recording end to end with native
 * graphics. Each test starts a fresh service, taps the button, picks an action in its panel and
 * answers the consent activity with a projection token whose start and stop calls set the started
 * and stopped flags. ShadowReader feeds green frames to the screenshot path; the screenshot is
 * written to a MediaStore stream the test registers, and recordings go to real files through
 * shadow encoders. The checks cover toasts, the FINISH_CAPTURE broadcast, the token's start and
 * stop, and the button coming back.
 */
package com.branonia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branonia.easytouch.R;
import com.branonia.easytouch.RequestMediaProjectionActivity;
import com.branonia.easytouch.VideoPreviewActivity;
import com.branonia.util.dpreference.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import actions.ActionCatalog;
import app.dialog.CountdownDialog;
import app.util.AppUtils;
import app.util.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureTest.ShadowReader.class)
public class CaptureTest {
    /**
     * The system's frame: Robolectric's reader always has one more buffer, so acquireLatestImage
     * would never return; here it hands over the next image, green in RGBA and BGRA alike.
     */
    @Implements(value = ImageReader.class, callNativeMethodsByDefault = true)
    public static class ShadowReader extends ShadowNativeImageReader {
        /**
         * The surface most recently handed out by a reader. The screenshot helper locks and posts
         * a canvas on it to make a frame arrive.
         */
        static Surface surface;
        @RealObject
        private ImageReader reader;

        // Robolectric uses only a shadow's own methods: these two repeat the parent's
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected Surface getSurface() {
            // Keeps each surface as it is given out, so the test can post into the capturer's
            // reader.
            return surface = super.getSurface();
        }

        @Implementation
        protected Image acquireLatestImage() {
            // Takes the frame just posted, rather than waiting for the extra buffer the parent's
            // reader holds back.
            Image image = reader.acquireNextImage();
            ByteBuffer pixels = image.getPlanes()[0].getBuffer();
            // Fills the first plane with 0,255,0,255 groups. Read as RGBA or as BGRA, that is
            // opaque green, which the screenshot test checks at the picture's center.
            while (pixels.hasRemaining()) {
                pixels.put(new byte[] {0, (byte) 255, 0, (byte) 255});
            }
            // Rewinding puts the buffer's position back at the first pixel for whoever reads the
            // image.
            pixels.rewind();
            return image;
        }
    }

    /**
     * Intent action the consent activity receives for a recording; the screenshot action sends
     * none.
     */
    private static final String RECORD_REQUEST = "cleanerstudio.easytouch.virtualhomebutton.my_request_screen_record";
    /**
     * Local broadcast that marks the end of a capture; the consent activity listens for it while
     * open, and the screenshot helper collects it.
     */
    private static final String FINISH_CAPTURE = "cleanerstudio.easytouch.virtualhomebutton.finish_capture_screen";
    private final Application app = RuntimeEnvironment.getApplication();
    private EasyTouchService service;
    /**
     * Every FINISH_CAPTURE broadcast received; the tests expect exactly one per capture.
     */
    private final List<Intent> finished = new ArrayList<>();
    /**
     * Sensor listener count taken while the projection is running.
     */
    private int sensorListeners;
    /**
     * Set by the projection token's start and stop calls.
     */
    private boolean started, stopped;

    @Before
    public void startService() {
        // A fresh LocalBroadcastManager singleton, without earlier tests' receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // startCommand with ACTION_START puts up the floating button that the tests tap.
        service = Robolectric.buildService(EasyTouchService.class, new Intent(EasyTouchService.ACTION_START))
                .create().startCommand(0, 1).get();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tapButton() {
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (5,5) make a tap; the one-second idle then runs what the
        // click posts, such as showing the panel.
        service.buttonView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        service.buttonView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(1000);
    }

    /** Taps the button, picks the action in its panel and answers the consent screen as the system does. */
    private void answerConsentFromPanel(int action, String requestAction, int resultCode) {
        tapButton();
        GridView grid = (GridView) ((ViewGroup) service.panelView).getChildAt(0);
        int position = 0;
        // The panel's grid lists the catalog's actions in order, so the action's catalog index is
        // its grid position.
        while (ActionCatalog.getAllActions().get(position).getAction() != action) {
            position++;
        }
        grid.performItemClick(null, position, position);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestMediaProjectionActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(requestAction, request.getAction());
        // The service starts the consent activity from outside any activity, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityController<RequestMediaProjectionActivity> controller = Robolectric.buildActivity(RequestMediaProjectionActivity.class, request).setup();
        // The consent activity asks with startActivityForResult, and the test answers that
        // request.
        Intent ask = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The answer carries the projection token as the system's consent screen returns it
        Binder token = new Binder();
        // IMediaProjection.Default ignores every call; only start and stop are overridden to
        // record them. attachInterface makes the token resolve to this object in-process.
        token.attachInterface(new IMediaProjection.Default() {
            @Override
            public void start(IMediaProjectionCallback callback) {
                started = true;
            }

            @Override
            public void stop() {
                stopped = true;
            }
        }, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        // The extra under which the projection manager looks for the token.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        shadowOf(controller.get()).receiveResult(ask, resultCode, new Intent().putExtras(extras));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The closed consent screen no longer listens for the end of the capture
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(FINISH_CAPTURE)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deniedConsentBringsTheButtonBack() {
        // The same action id that screenshot() uses; cancelling must show the button again and
        // never start the projection.
        answerConsentFromPanel(1015, null, Activity.RESULT_CANCELED);
        assertEquals(View.VISIBLE, service.buttonView.getVisibility());
        assertFalse(started);
    }

    /** Takes a screenshot into the given MediaStore stream; returns the projected display once the button is back. */
    private Display screenshot(OutputStream out) throws Exception {
        // The service's insert into MediaStore images is expected to return item 1, so the JPEG
        // lands in the stream the test passes in.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), out);
        answerConsentFromPanel(1015, null, Activity.RESULT_OK);
        assertEquals(View.GONE, service.buttonView.getVisibility());
        // Counted while the projection runs and before any frame arrives; afterwards the test
        // expects no listeners left.
        sensorListeners = shadowOf(app.getSystemService(SensorManager.class)).getListeners().size();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter(FINISH_CAPTURE));
        // Index 1 is the virtual display the projection created beside the default display.
        Display shown = app.getSystemService(DisplayManager.class).getDisplays()[1];
        // The system posting a frame into the projected display
        ShadowReader.surface.unlockCanvasAndPost(ShadowReader.surface.lockCanvas(null));
        // The capturer saves on its own thread, then posts the button back
        for (int i = 0; i < 250 && service.buttonView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle(10);
        }
        return shown;
    }

    @Test
    public void screenshotActionWritesThePicture() throws Exception {
        // A navigation bar: the real screen is taller than the app's window
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(550);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A one-element array lets the anonymous stream record which thread wrote.
        Thread[] saver = new Thread[1];
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                saver[0] = Thread.currentThread();
                super.write(b, off, len);
            }
        };
        DisplayMetrics shown = new DisplayMetrics();
        screenshot(jpeg).getRealMetrics(shown);

        assertEquals(160, shown.densityDpi);
        // The orientation watcher listened while the projection ran
        assertEquals(1, sensorListeners);
        assertTrue(shadowOf(app.getSystemService(SensorManager.class)).getListeners().isEmpty());
        assertEquals("Path: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/", ShadowToast.getTextOfLatestToast());
        assertTrue(started);
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        // 320 by 550 is the screen's real size, not the app window's.
        assertEquals(320, picture.getWidth());
        assertEquals(550, picture.getHeight());
        // The center pixel (160, 275) must be the reader's green, allowing for JPEG rounding.
        int pixel = picture.getPixel(160, 275);
        assertTrue(Color.green(pixel) > 240 && Color.red(pixel) < 16 && Color.blue(pixel) < 16);
        assertTrue(stopped);
        assertEquals(1, finished.size());
        assertEquals(View.VISIBLE, service.buttonView.getVisibility());
        // Saved on the capturer's own thread, which ends with the capture
        assertNotEquals(Looper.getMainLooper().getThread(), saver[0]);
        // Waits up to five seconds for the save thread to end.
        saver[0].join(5000);
        assertFalse(saver[0].isAlive());
    }

    @Test
    public void failedSaveEndsTheCaptureOnce() throws Exception {
        // Writes are dropped and flush fails, so saving fails once the bytes are handed over.
        screenshot(new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void flush() throws IOException {
                throw new IOException("disk full");
            }
        });
        Thread.sleep(100); // a second callback would follow the first at once
        idle(10);
        assertEquals("Save image fail, please try again later", ShadowToast.getTextOfLatestToast());
        assertTrue(stopped);
        // A single FINISH_CAPTURE shows the failure ended the capture only once.
        assertEquals(1, finished.size());
    }

    /** Registers a named encoder with the codec list and the codec shadow; keeps its configured format. */
    private static void addEncoder(String name, MediaFormat format, Map<String, MediaFormat> configured) {
        // No profile levels are declared; video encoders also get the surface color format, so the
        // recorder can feed them from a surface.
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(capabilities.build()).build());
        // 4096-byte input and output buffers. process copies input straight to output so samples
        // reach the file, and onConfigured keeps the format the app configured.
        ShadowMediaCodec.addEncoder(name, new CodecConfig(4096, 4096, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                configured.put(name, format);
            }
        }));
    }

    @Test
    public void recordActionRecordsUntilTappedThenShowsTheFile() throws Exception {
        // A concurrent map, because onConfigured may run on a thread other than the test's.
        Map<String, MediaFormat> configured = new ConcurrentHashMap<>();
        addEncoder("test.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), configured);
        addEncoder("test.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), configured);
        // As RecorderScreenActivity stores them
        AppSettings settings = AppUtils.getPrefs(app);
        PrefsHelper.putString(settings, "SCREEN_RECORDER_VIDEO_ENCODER", "test.avc.encoder");
        // Stored as 2000 in kbps; the configured video format must show 2000000 bps.
        PrefsHelper.putString(settings, "SCREEN_RECORDER_VIDEO_BITRATE", "2000");
        PrefsHelper.putBoolean(settings, "SCREEN_RECORDER_WITH_AUDIO", true);
        PrefsHelper.putString(settings, "SCREEN_RECORDER_AUDIO_ENCODER", "test.aac.encoder");
        PrefsHelper.putInt(settings, "SCREEN_RECORDER_AUDIO_SAMPLE_RATE", 22050);
        // A 2-second countdown, which idle(3000) below lets run out.
        PrefsHelper.putInt(settings, "SCREEN_RECORDER_COUNTDOWN_TIMER", 2);

        answerConsentFromPanel(1016, RECORD_REQUEST, Activity.RESULT_OK);
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown instanceof CountdownDialog && countdown.isShowing());
        // The countdown is shown from the service, so it needs the overlay window type.
        assertEquals(AppUtils.getOverlayWindowType(), countdown.getWindow().getAttributes().type);
        // No recorder exists until the countdown ends.
        assertNull(service.recorder);
        idle(3000);
        assertTrue(started);
        assertNotNull(service.recorder);
        String path = service.recordPath;
        assertTrue(path.startsWith(AppUtils.getScreenshotDirectory() + "/") && path.endsWith(".mp4"));
        assertEquals(2000000, configured.get("test.avc.encoder").getInteger(MediaFormat.KEY_BIT_RATE));
        // The stored 22050 replaces the 48000 the encoder was registered with.
        assertEquals(22050, configured.get("test.aac.encoder").getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // Microphone samples reach the file through the audio encoder
        for (int i = 0; i < 250 && new File(path).length() == 0; i++) {
            Thread.sleep(20);
        }

        // A tap while recording stops the recorder and the projection and opens the preview with
        // the file's path.
        tapButton();
        assertNull(service.recorder);
        assertTrue(stopped);
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(path, preview.getStringExtra("filePath"));
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void recordingThatCannotStartIsReported() {
        // An encoder that rejects its format, as for a size it cannot encode
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(512, 512, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("unsupported size");
            }
        }));
        answerConsentFromPanel(1016, RECORD_REQUEST, Activity.RESULT_OK);
        // 4000 ms covers the default countdown and the failed start that follows.
        idle(4000);
        assertNull(service.recorder);
        assertTrue(stopped);
        // A failed start leaves no recorder, stops the projection and shows the generic error
        // toast.
        assertEquals(app.getString(R.string.error_generic), ShadowToast.getTextOfLatestToast());
    }
}
