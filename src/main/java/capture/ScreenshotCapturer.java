/*
 * Takes one screenshot through media projection and saves it as a JPEG. The constructor starts a
 * looper thread, obtains the projection and mirrors the default display at its real size into an
 * ImageReader through a virtual display. When a frame arrives, ImageAvailableHandler acquires it,
 * crops away row padding and saves it, then releases the virtual display, stops the projection and
 * reports through DoneCallback. OrientationWatcher rebuilds the virtual display and reader
 * whenever the display rotation changes, so width and height keep matching the screen. The saving
 * flag, the reader and the virtual display are fields that these paths share.
 */
package capture;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.widget.Toast;

import com.branonia.easytouch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScreenshotCapturer {

    private MediaProjection projection;
    private Intent intent;
    private MediaProjectionManager projectionManager;
    private int resultCode;
    private VirtualDisplay virtualDisplay;
    private ImageReader reader;
    private Display display;
    /**
     * Set from the display's real size and density in setupVirtualDisplay; cropImage assumes the
     * reader's buffers have exactly this width and height.
     */
    private int width, height, density;

    /**
     * Starts at 0, the value of Surface.ROTATION_0, so the first orientation event rebuilds the
     * display only if the screen is already rotated.
     */
    private int rotation;

    private OrientationWatcher orientationWatcher;
    private Handler handler;
    private DoneCallback callback;
    private Context context;
    /**
     * Set by the first frame that is handled and never reset, so at most one image is saved per
     * instance.
     */
    private boolean saving = false;

    public ScreenshotCapturer(final Context c, Intent projectionIntent, int resultCode, DoneCallback callback) {
        context = c;
        intent = projectionIntent;
        this.resultCode = resultCode;
        this.callback = callback;
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // Installs a VM policy built with no detections or penalties, replacing whatever policy
        // the process had.
        StrictMode.setVmPolicy(builder.build());
        // Looper thread whose handler is passed to the virtual display and the image listener.
        // getLooper waits until the thread's looper is ready.
        HandlerThread thread = new HandlerThread("ScreenshotCapturer");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The handler and the orientation watcher must exist before startProjection, because its
        // failure path and the onStop callback call stopProjection, which uses both.
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        orientationWatcher = new OrientationWatcher(context);
        orientationWatcher.enable();
        startProjection();
    }

    private Bitmap cropImage(Image image) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();

        //Column stride
        int pixelPadding = planes[0].getPixelStride();
        //Line padding
        int rowPadding = planes[0].getRowStride() - pixelPadding * width;
        // The buffer rows are rowStride bytes long, so the bitmap is widened to hold a whole row.
        // Example: width 1080, pixel stride 4, row stride 4352 gives rowPadding 4352 - 4320 = 32,
        // i.e. 8 extra pixels and a 1088-wide bitmap. ARGB_8888 uses 4 bytes per pixel, matching
        // the reader's RGBA_8888 layout. A zero pixel stride skips the division.
        Bitmap original = Bitmap.createBitmap(width + (pixelPadding == 0 ? 0 : rowPadding / pixelPadding), height, Bitmap.Config.ARGB_8888);
        original.copyPixelsFromBuffer(buffer);
        // Keeps only the left width by height region, dropping the padding columns.
        return Bitmap.createBitmap(original, 0, 0, width, height);
    }

    private void startProjection() {
        try {
            projection = projectionManager.getMediaProjection(resultCode, intent);
            // Needed before the display from Android 14 on. The user can also end the projection
            // from the system UI, which releases the display.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    releaseVirtualDisplay();
                    stopProjection();
                }
            }, handler);
            setupVirtualDisplay();
        } catch (IllegalStateException e) {
            stopProjection();
            Toast.makeText(context, context.getResources().getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
            callback.onFinished();
        }
    }

    // Tries up to three times, pausing briefly between attempts
    private Image acquireImage() {
        // Each attempt first asks for the newest frame and falls back to the next queued one.
        // Sleeps add up to 104 ms on the handler thread, and null is returned if every attempt
        // finds nothing.
        Image image = reader.acquireLatestImage();
        if (image != null) {
            return image;
        } else {
            image = reader.acquireNextImage();
        }

        if (image == null) {
            try {
                Thread.sleep(68);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the retry goes ahead without the full pause.
                e.printStackTrace();
            }
            image = reader.acquireLatestImage();
            if (image != null) {
                return image;
            } else {
                image = reader.acquireNextImage();
            }

            if (image == null) {
                try {
                    Thread.sleep(36);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                image = reader.acquireLatestImage();
                if (image != null) {
                    return image;
                } else {
                    image = reader.acquireNextImage();
                }
            }
        }
        return image;
    }

    private void setupVirtualDisplay() {
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes system decorations, so the capture covers the whole screen rather
        // than the app window area.
        display.getRealSize(size);
        width = size.x;
        height = size.y;
        density = context.getResources().getDisplayMetrics().densityDpi;
        // Recreated on each rotation with the new width and height; a maximum of 2 images lets one
        // frame be held while the next arrives.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        Log.d("screencap", "initialize: mDisplayWidth, mDisplayHeight, mDpi : " + width + ", " + height + ", " + density);
        virtualDisplay = projection.createVirtualDisplay("Screenshot_",
                width, height,
                density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                reader.getSurface(), null, handler);
        // The listener is registered after the display exists and runs on the looper thread, the
        // same thread the display uses.
        reader.setOnImageAvailableListener(new ImageAvailableHandler(), handler);
    }


    private void stopProjection() {
        // Clearing the field makes repeat calls do nothing. Both the save path and its error path
        // call this. The looper thread ends once its current work is done.
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        // Disabling the watcher keeps a later rotation from rebuilding the display after the
        // projection has ended.
        orientationWatcher.disable();
        handler.getLooper().quitSafely();
    }



    /**
     * Clearing the field makes repeat calls do nothing; the listener is detached only when a
     * display existed, so no further frames reach ImageAvailableHandler.
     */
    private void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
            if (reader != null) {
                reader.setOnImageAvailableListener(null, null);
            }
        }
    }

    private void saveBitmap(Bitmap b) throws IOException {
        // The file name is the local time to the second plus ".jpg".
        String date = new SimpleDateFormat("yyyyMMdd_hhmmss").format(Calendar.getInstance().getTime());
        String fileName = date +".jpg";
        String dirPicture = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator;
        String dirPath = dirPicture + "AssistiveTouchProScreenShots" + File.separator;
        String path = dirPath + fileName;

        OutputStream out = null;
        // On Android Q and later the image goes through MediaStore into Pictures; path and dirPath
        // are recomputed only for the scan broadcast and the toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + fileName;
            dirPath = dirPicture;

            final ContentResolver resolver = context.getContentResolver();
            final ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            out = resolver.openOutputStream(uri);
        } else {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // mkdir creates only the last directory, so the Pictures directory must already
                // exist.
                dir.mkdir();
            }
            File screenshotFile = new File(path);
            out = new FileOutputStream(screenshotFile);
        }
        // Quality 100 is the highest JPEG setting; the success flag is only logged, and cleanup
        // below runs either way.
        boolean isSaveSuccess = b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        Log.d("imagesaver", "save Image: " + isSaveSuccess);
        out.flush();
        out.close();
        // Display and projection are released only after the stream is closed, which ends capture
        // for this instance.
        releaseVirtualDisplay();
        stopProjection();
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
        Toast.makeText(context, "Path: " + dirPath, Toast.LENGTH_SHORT).show();
    }

    class OrientationWatcher extends OrientationEventListener {

        OrientationWatcher(Context c) {
            super(c);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Reacts to the display's rotation value, not the sensor angle, so the many
            // orientation events cause a rebuild only when the rotation actually changes.
            int rot = display.getRotation();
            if (rot != rotation) {
                rotation = rot;
                try {
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    if (reader != null) {
                        reader.setOnImageAvailableListener(null, null);
                    }
                    // setupVirtualDisplay overwrites virtualDisplay and reader with objects sized
                    // for the new rotation.
                    setupVirtualDisplay();
                } catch (Exception e) {

                    // Any failure is shown and logged; the watcher stays enabled, so the next
                    // rotation change tries again.
                    Toast.makeText(context, "onOrientationChanged", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {
        private ImageAvailableHandler() {
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Runs on the looper thread. resultImage stays null when a save is already under way,
            // so nothing is recycled on that path.
            Bitmap resultImage = null;
            Image image = acquireImage();
            if (image != null) {
                if (!saving) {
                    saving = true;
                    resultImage = cropImage(image);
                    try {
                        saveBitmap(resultImage);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Save image fail, please try again later", Toast.LENGTH_SHORT).show();
                        releaseVirtualDisplay();
                        stopProjection();
                    }
                }
                // The parameter named reader hides the field; closing it after one frame ends
                // delivery from this reader.
                reader.close();
                if (resultImage != null) {
                    // The cropped bitmap is freed once it has been written or the write has
                    // failed.
                    resultImage.recycle();
                }
            } else {
                // No frame after all retries: tears everything down so the caller can start a new
                // capture.
                Toast.makeText(context, "image is null, please try again later", Toast.LENGTH_SHORT).show();
                releaseVirtualDisplay();
                stopProjection();
                reader.close();
            }
            // Runs after every invocation, whether the frame was saved, skipped or missing.
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    /**
     * onFinished is called from the looper thread after a frame attempt, or from the constructor's
     * thread when projection startup fails.
     */
    public interface DoneCallback {
        void onFinished();
    }
}
