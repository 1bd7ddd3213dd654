/*
 * Turns the camera torch on and off through the legacy Camera API. setTorch records the requested
 * state and starts an AsyncTask. The open task opens the camera in the background and then sets
 * torch mode on the main thread. The close task does no background work; after it runs, the torch
 * is turned off and the camera released. Both tasks share the camera and parameters fields, so the
 * flash methods do nothing until openCamera has succeeded.
 */
package device.settings;

import android.hardware.Camera;
import android.os.AsyncTask;

public class CameraFlashController {
    private boolean enabled = false;
    private Camera camera;
    private Camera.Parameters parameters;

    private void openCamera()
    {
        // This guard keeps repeated turn-on requests from opening a second camera handle.
        if(camera != null) return;

        try {
            // If Camera.open throws, camera stays null, and the later turnOnFlash call then does
            // nothing.
            camera = Camera.open();
            parameters = camera.getParameters();

            camera.startPreview();
        } catch (RuntimeException ignored) {
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void releaseCamera()
    {
        if(camera != null)
        {
            try
            {
                // A failure from stopPreview is ignored so that release still runs and the handle
                // is freed.
                camera.stopPreview();
            } catch (Exception ignored){}

            camera.release();
            // Clearing the field lets the next openCamera call open the camera again.
            camera = null;
        }
    }

    public void setEnabled(boolean enabled) {
        // This only records the flag; no hardware is touched.
        this.enabled = enabled;
    }

    public void setTorch(boolean onOff)
    {
        if(onOff)
        {
            setEnabled(true);
            // isEnabled reports true right away, before the background task has opened the camera.
            new CameraOpenTask().execute();
        }
        else
        {
            setEnabled(false);
            new CameraCloseTask().execute();
        }
    }

    // open_task
    private class CameraOpenTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            openCamera();

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // This runs on the main thread, only after openCamera has finished in doInBackground.
            turnOnFlash();
        }
    }

    private class CameraCloseTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] objects) {
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // The flash is turned off before the release, because releaseCamera nulls camera and
            // turnOffFlash would then do nothing.
            turnOffFlash();
            releaseCamera();
        }
    }

    public void turnOffFlash()
    {
        // Both fields must be set, which happens only after a successful openCamera.
        if((camera != null) && (parameters != null))
        {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    public void turnOnFlash()
    {
        if((camera != null) && (parameters != null))
        {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
    }
}
