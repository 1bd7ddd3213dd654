/*
 * Drives the video preview screen the way a finished recording opens it. open() writes a small
 * file into the screenshot folder and starts the activity with that path in the "filePath" extra.
 * Share and play must each start an outside activity with a content URI the receiver may read, and
 * play also closes the screen. Delete acts only through the confirm button of its dialog, which
 * removes the file, shows a toast and closes the screen.
 */
package com.branonia.easytouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {
    private final File file = new File(AppUtils.getScreenshotDirectory(), "Record_1.mp4");

    /** Opens the screen as the service does when a recording stops, on a real file. */
    private Activity open() throws Exception {
        // On a device the public folders sit in external storage; Robolectric keeps them apart
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        file.getParentFile().mkdirs();
        // Files.write replaces any earlier content, so each open() starts from the same 64-byte
        // file, even after an earlier step deleted it.
        Files.write(file.toPath(), new byte[64]);
        Intent intent = new Intent().putExtra("filePath", file.getPath());
        return Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
    }

    private static void assertReadableContentUri(Uri uri, Intent intent) {
        // The URI carries the file's place under the public folders (movies/Screenshots). It only
        // matches after open() has moved the external storage root onto those folders.
        assertEquals("content://cleanerstudio.easytouch.virtualhomebutton.provider/movies/Screenshots/Record_1.mp4", uri.toString());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void playShareAndDeleteTheRecording() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.video_share_ll).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertReadableContentUri(share.getParcelableExtra(Intent.EXTRA_STREAM), share);

        activity.findViewById(R.id.ivVideo).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertReadableContentUri(play.getData(), play);
        // Playing hands the file to another app and closes the preview.
        assertTrue(activity.isFinishing());

        // Delete happens only on confirm
        activity = open();
        activity.findViewById(R.id.video_delete_ll).performClick();
        // Cancel must leave both the file and the screen as they were.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertTrue(file.exists());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.video_delete_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        // Idling lets the work the confirm posts (delete, toast, finish) run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.delete_success_record_screen), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
