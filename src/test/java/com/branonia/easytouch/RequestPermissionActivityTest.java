/*
 * Drives RequestPermissionActivity under Robolectric by starting it with an action string and
 * checking what that action does. Runtime-permission actions must request a fixed permission list
 * under a fixed request code and finish once answered. The write-settings and accessibility
 * actions first show an explanatory dialog and may then open a system settings screen; the
 * notification action opens listener settings straight away. start and idle share the main looper:
 * start builds the activity through setup and then drains queued work, so dialogs and posted
 * activity starts exist before any assertion. One test enters through MainActivity's recorder card
 * to check that the main screen sends the storage action.
 */
package com.branonia.easytouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {
    /**
     * Permission names without the platform prefix, in request order and comma-joined, so combined
     * cases can be written by concatenating them.
     */
    private static final String STORAGE = "READ_EXTERNAL_STORAGE,WRITE_EXTERNAL_STORAGE";
    private static final String AUDIO = "RECORD_AUDIO,MODIFY_AUDIO_SETTINGS";
    private static final String CAMERA = "CAMERA";

    /**
     * Builds the activity from an explicit intent that carries only the action and takes it
     * through create, start and resume. It then idles so that work posted during setup has already
     * run when the caller asserts.
     */
    private static RequestPermissionActivity start(String action) {
        RequestPermissionActivity a = Robolectric.buildActivity(RequestPermissionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RequestPermissionActivity.class).setAction(action)).setup().get();
        idle();
        return a;
    }

    /**
     * Robolectric's paused main looper holds posted messages until this drains them, so clicks
     * whose effect is posted need it afterwards.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks for the permissions under their code, and any answer closes the screen. */
    private static void assertRequests(RequestPermissionActivity a, int code, String permissions) {
        // The shadow keeps the latest requestPermissions call; if the activity requested nothing,
        // this is null and the next line fails.
        PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        // Strips the prefix after joining, so {"android.permission.CAMERA"} compares equal to
        // "CAMERA"; the order of the names must match too.
        assertEquals(permissions, String.join(",", request.requestedPermissions).replace("android.permission.", ""));
        // A fresh int array is all zeros, which is PERMISSION_GRANTED, so every permission is
        // answered as granted.
        a.onRequestPermissionsResult(code, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertTrue(a.isFinishing());
    }

    @Test
    public void recorderCardWithoutStorageAsksForItThroughTheStorageAction() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int sdk = Build.VERSION.SDK_INT;
        // The level is forced only around the click and restored in finally, so later tests see
        // the real level even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32); // before 33 the permission is asked for
        try {
            main.findViewById(R.id.screen_recorder_card).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Confirming the card's dialog makes the main screen start the next activity, which the
        // shadow queues rather than launching.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("INTENT_EXTRA_GRANT_STORAGE_PERMISSION", next.getAction());
        // Built from the captured intent without idling; the request is expected during setup,
        // before assertRequests reads it.
        RequestPermissionActivity a = Robolectric.buildActivity(RequestPermissionActivity.class, next).setup().get();
        assertRequests(a, 1001, STORAGE);
    }

    @Test
    public void runtimePermissionActionsAskForTheirPermissions() {
        // Each row holds the action, its request code as text (parsed below) and the expected
        // permission list; with storage's 1001 in the previous test, codes here run 1002 to 1008.
        String[][] cases = {
                {"INTENT_EXTRA_GRANT_CAMERA_PERMISSION", "1003", CAMERA},
                {"INTENT_EXTRA_GRANT_AUDIO_PERMISSION", "1002", AUDIO},
                {"INTENT_EXTRA_GRANT_STORAGE_AUDIO_PERMISSION", "1004", STORAGE + "," + AUDIO},
                {"INTENT_EXTRA_GRANT_STORAGE_CAMERA_PERMISSION", "1005", STORAGE + "," + CAMERA},
                {"INTENT_EXTRA_GRANT_AUDIO_CAMERA_PERMISSION", "1006", AUDIO + "," + CAMERA},
                {"INTENT_EXTRA_GRANT_STORAGE_AUDIO_CAMERA_PERMISSION", "1007", STORAGE + "," + AUDIO + "," + CAMERA},
                {"intent_extra_grant_bluetooth_connect_permission", "1008", "BLUETOOTH_CONNECT"}};
        for (String[] c : cases) {
            assertRequests(start(c[0]), Integer.parseInt(c[1]), c[2]);
        }
    }

    @Test
    public void settingsActionExplainsThenOpensWriteSettingsUnlessAllowed() {
        // Both app-op modes run in one test; the mode is written to the AppOps shadow before each
        // start, so each new activity sees the mode of its own pass.
        for (boolean allowed : new boolean[]{true, false}) {
            Context context = RuntimeEnvironment.getApplication();
            shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                    Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
            RequestPermissionActivity a = start("INTENT_EXTRA_SETTINGS_PERMISSION");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.app_permission_contents),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The positive button must be clicked and the looper idled for the dialog's follow-up
            // to run; the activity finishes in both modes.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent next = shadowOf(a.getApplication()).getNextStartedActivity();
            assertTrue(a.isFinishing());
            // When writing settings is already allowed, nothing may be started, and the loop goes
            // on to the denied pass.
            if (allowed) {
                assertNull(next);
                continue;
            }
            // When denied, the write-settings screen must target this package through a
            // "package:<name>" URI and carry the new-task flag.
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next.getAction());
            assertEquals("package:" + context.getPackageName(), next.getDataString());
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void accessibilityActionOpensItsSettingsOnOkAndCancelOnlyCloses() {
        // The positive button opens accessibility settings and closes the screen.
        RequestPermissionActivity a = start("INTENT_EXTRA_ACESSIBILITY_PERMISSION");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());

        // A second instance is needed because the first is already finishing; cancelling the
        // dialog, rather than pressing a button, must start nothing but still close.
        RequestPermissionActivity cancelled = start("INTENT_EXTRA_ACESSIBILITY_PERMISSION");
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void notificationActionOpensListenerSettingsAndCloses() {
        // No dialog here: the settings start happens during setup, so it is already queued when
        // start returns.
        RequestPermissionActivity a = start("INTENT_EXTRA_GRANT_NOTIFICATION_PERMISSION");
        Intent next = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, next.getAction());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(a.isFinishing());
    }
}
