/*
 * Drives the torch through the camera2 CameraManager, always using the first camera ID the system
 * lists. The constructor and FlashInitTask both run initCamera. The two nested tasks call
 * turnOnTorch or turnOffTorch from onPostExecute, so the torch changes happen on the main thread.
 * The public torchOn flag changes only after setTorchMode returns normally.
 */
package device.settings;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;

public class FlashLightController {
    private String logTag = "Camera2FlashLight";
    public boolean torchOn = false;

    private CameraManager cameraManager;
    private Context context;
    private String cameraId;

    public FlashLightController(Context context)
    {
        try {
            this.context = context;

            // Failures here are swallowed, so a controller can exist with a null manager or camera
            // ID.
            initCamera();
        } catch (Exception ignored){
        }
    }

    private boolean initCamera()
    {
        boolean flashAvailable = false;

        try {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            if(cameraManager != null)
            {
                // An empty ID list throws ArrayIndexOutOfBoundsException, which is caught below
                // and leaves flashAvailable false.
                cameraId = cameraManager.getCameraIdList()[0];
            }

            flashAvailable = true;
        } catch (Exception ignored) {
        }

        return flashAvailable;
    }

    public static class FlashInitTask extends AsyncTask<Void, Void, Boolean> {

        private FlashLightController controller;

        public FlashInitTask(FlashLightController controller){
            this.controller = controller;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // initCamera runs again in the background, which refreshes the manager and the camera
            // ID that the constructor set.
            return controller.initCamera();
        }

        @Override
        protected void onPostExecute(Boolean flashAvailable) {
            super.onPostExecute(flashAvailable);

            if(flashAvailable)
            {
                // The torch is turned on only when initCamera got through without an exception.
                controller.turnOnTorch();
            }
        }
    }

    private void turnOnTorch()
    {
        try
        {
            // If either field is missing, it is fetched again before the torch call.
            if ((cameraManager == null) || (cameraId == null)) {
                initCamera();
            }

            // If the fields are still null after that, the exception is caught and torchOn stays
            // false.
            cameraManager.setTorchMode(cameraId, true);
            torchOn = true;
        }
        catch (Exception ignored)
        {
        }
    }

    public static class FlashOffTask extends AsyncTask<Void, Void, Void> {

        private FlashLightController controller;

        public FlashOffTask(FlashLightController controller)
        {
            this.controller = controller;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Nothing happens in the background; the task only runs turnOffTorch on the main
            // thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            controller.turnOffTorch();
        }
    }

    private void turnOffTorch()
    {
        try
        {
            cameraManager.setTorchMode(cameraId, false);
            // torchOn is cleared only when setTorchMode returned without throwing.
            torchOn = false;
        }
        catch (Exception e)
        {
        }
    }

}
