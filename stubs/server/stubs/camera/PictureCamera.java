// Stand-in for the device camera's picture: Robolectric's camera hands an empty picture to takePicture; this one hands
// the last preview frame it was given, as the JPEG a camera delivers.
package stubs.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {

    private static PictureCamera previewing;
    @RealObject
    private Camera camera;
    private byte[] lastFrame;
    private int width;
    private int height;

    /** Hands an NV21 frame of the preview size to the camera whose preview has a callback, as the camera does. */
    public static boolean previewFrame(byte[] frame) {
        PictureCamera camera = previewing;
        if (camera == null || camera.isReleased()) {
            return false;
        }
        camera.lastFrame = frame;
        camera.invokePreviewCallback(frame);
        return true;
    }

    @Override
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        previewing = callback == null ? null : this;
    }

    @Override
    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        super.setParameters(parameters);
        width = parameters.getPreviewSize().width;
        height = parameters.getPreviewSize().height;
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (lastFrame != null) {
            // The frame's brightness plane (NV21's first width x height bytes) as a grey picture.
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                int luma = lastFrame[i] & 0xff;
                pixels[i] = 0xff000000 | luma << 16 | luma << 8 | luma;
            }
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        byte[] picture = out.toByteArray();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture, camera);
        }
    }
}
