// Stand-in for Google Vision's face detector (play-services-vision; its face model comes from Google Play services, which this JVM lacks): a Robolectric shadow that finds faces in the frame it is handed.
package stubs.vision;

import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Faces are the bright regions (luma above FACE_LUMA) of the frame's grey image that cover at least
 * MIN_CELLS cells of a coarse grid: a lit face against a darker room. Each face's box is its
 * region's; eyes count as open, no smile is measured.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    /** Least brightness (0-255) of a face's skin. */
    static final int FACE_LUMA = 120;
    /** Grid cells across the frame's shorter side. */
    private static final int GRID = 40;
    /** Least grid cells of a face. */
    private static final int MIN_CELLS = 20;

    @Implementation
    protected boolean isOperational() {
        return true;
    }

    @Implementation
    protected void release() {
    }

    @Implementation
    protected SparseArray<Face> detect(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer grey = frame.getGrayscaleImageData();
        int step = Math.max(1, Math.min(width, height) / GRID);
        int gw = width / step;
        int gh = height / step;
        boolean[] bright = new boolean[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                bright[gy * gw + gx] = (grey.get(gy * step * width + gx * step) & 0xff) > FACE_LUMA;
            }
        }
        SparseArray<Face> faces = new SparseArray<>();
        boolean[] seen = new boolean[bright.length];
        int[] queue = new int[bright.length];
        for (int start = 0; start < bright.length; start++) {
            if (!bright[start] || seen[start]) {
                continue;
            }
            int head = 0;
            int tail = 0;
            int minX = gw;
            int minY = gh;
            int maxX = -1;
            int maxY = -1;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int cell = queue[head++];
                int cx = cell % gw;
                int cy = cell / gw;
                minX = Math.min(minX, cx);
                maxX = Math.max(maxX, cx);
                minY = Math.min(minY, cy);
                maxY = Math.max(maxY, cy);
                int[] next = {cx > 0 ? cell - 1 : -1, cx < gw - 1 ? cell + 1 : -1, cy > 0 ? cell - gw : -1, cy < gh - 1 ? cell + gw : -1};
                for (int n : next) {
                    if (n >= 0 && bright[n] && !seen[n]) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            if (tail >= MIN_CELLS) {
                int id = faces.size();
                faces.put(id, new Face(id, new PointF(minX * step, minY * step), (maxX - minX + 1) * step,
                        (maxY - minY + 1) * step, 0f, 0f, 0f, new Landmark[0], new Contour[0], 1f, 1f, 0f, 1f));
            }
        }
        return faces;
    }
}
