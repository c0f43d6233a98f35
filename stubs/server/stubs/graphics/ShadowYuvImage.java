// Stand-in for the device's YUV-to-JPEG encoder behind android.graphics.YuvImage.compressToJpeg (native code that Robolectric does not run): a Robolectric shadow that turns the NV21 picture into RGB and encodes it with Bitmap's JPEG encoder.
package stubs.graphics;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage realImage;

    /** Encodes the rectangle of an NV21 picture (BT.601 colours); other formats are refused, as on devices. */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (realImage.getYuvFormat() != ImageFormat.NV21) {
            throw new IllegalArgumentException("only NV21 is supported");
        }
        byte[] data = realImage.getYuvData();
        int width = realImage.getWidth();
        int height = realImage.getHeight();
        int chroma = width * height;
        int[] colors = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = Math.max(0, (data[y * width + x] & 0xff) - 16);
                int offset = chroma + (y / 2) * width + (x & ~1);
                int v = (data[offset] & 0xff) - 128;
                int u = (data[offset + 1] & 0xff) - 128;
                int c = 1192 * luma;
                int r = Math.max(0, Math.min(255, (c + 1634 * v) >> 10));
                int g = Math.max(0, Math.min(255, (c - 833 * v - 400 * u) >> 10));
                int b = Math.max(0, Math.min(255, (c + 2066 * u) >> 10));
                colors[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(colors, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
