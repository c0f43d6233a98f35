// Stands in for the device's back camera and the GPU layer that shows its frames on a TextureView (Robolectric has neither): what the camera sees is a picture the test sets.
package stubs.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextureView;

/** Register with {@code @Config(shadows = CameraStandIn.class)}. */
@Implements(TextureView.class)
public class CameraStandIn extends ShadowTextureView {

    private static volatile Bitmap scene;

    /** Puts a back camera on the device, for Camera2 and for the old camera API. */
    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        scene = null;
    }

    /** What the camera points at from now on. */
    public static void see(Bitmap picture) {
        scene = picture;
    }

    /**
     * One preview frame reaches the view: the first call makes its surface (as the GPU does once
     * the view is shown), later ones tell the view's listener that a new frame is shown.
     */
    public static void frame(TextureView view) {
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener == null) return;
        if (view.getSurfaceTexture() == null) {
            SurfaceTexture texture = new SurfaceTexture(0);
            view.setSurfaceTexture(texture);
            listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        } else {
            listener.onSurfaceTextureUpdated(view.getSurfaceTexture());
        }
    }

    /** The shown frame: the scene scaled to the bitmap (nearest pixel). */
    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        Bitmap picture = scene;
        if (picture == null || bitmap == null) return bitmap;
        int w = bitmap.getWidth(), h = bitmap.getHeight(), sw = picture.getWidth(), sh = picture.getHeight();
        int[] source = new int[sw * sh];
        picture.getPixels(source, 0, sw, 0, 0, sw, sh);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) pixels[y * w + x] = source[(y * sh / h) * sw + x * sw / w];
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
