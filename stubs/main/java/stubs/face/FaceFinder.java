// Stand-in helper shared by the face-engine stand-ins (Huawei ML face analysis, the Pidroid face library):
// finds face-like regions in a frame: skin-coloured blobs, with the eyes as the dark regions in their upper half.
package stubs.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class FaceFinder {

    /** A face found in a frame: its box, head angles (degrees) and eye openness (0..1). */
    public static final class Face {
        public final Rect box;
        public final float yaw;
        public final float roll;
        public final float leftEyeOpenness;
        public final float rightEyeOpenness;

        Face(Rect box, float yaw, float roll, float leftEyeOpenness, float rightEyeOpenness) {
            this.box = box;
            this.yaw = yaw;
            this.roll = roll;
            this.leftEyeOpenness = leftEyeOpenness;
            this.rightEyeOpenness = rightEyeOpenness;
        }
    }

    /** Sampling grid: about this many cells across the frame's shorter side. */
    private static final int GRID = 80;
    /** A blob needs at least this many grid cells to count as a face. */
    private static final int MIN_CELLS = 12;

    private FaceFinder() {}

    public static List<Face> find(Bitmap frame) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] px = new int[w * h];
        frame.getPixels(px, 0, w, 0, 0, w, h);
        int step = Math.max(1, Math.min(w, h) / GRID);
        int gw = w / step, gh = h / step;
        boolean[] skin = new boolean[gw * gh];
        for (int gy = 0; gy < gh; gy++)
            for (int gx = 0; gx < gw; gx++)
                skin[gy * gw + gx] = isSkin(px[gy * step * w + gx * step]);

        List<Face> faces = new ArrayList<>();
        boolean[] seen = new boolean[gw * gh];
        int[] queue = new int[gw * gh];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) continue;
            int head = 0, tail = 0, minX = gw, minY = gh, maxX = -1, maxY = -1;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int c = queue[head++], cx = c % gw, cy = c / gw;
                minX = Math.min(minX, cx); maxX = Math.max(maxX, cx);
                minY = Math.min(minY, cy); maxY = Math.max(maxY, cy);
                int[] next = {cx > 0 ? c - 1 : -1, cx < gw - 1 ? c + 1 : -1, cy > 0 ? c - gw : -1, cy < gh - 1 ? c + gw : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n] && !seen[n]) { seen[n] = true; queue[tail++] = n; }
                }
            }
            if (tail >= MIN_CELLS) {
                faces.add(measure(px, w, new Rect(minX * step, minY * step, (maxX + 1) * step, (maxY + 1) * step)));
            }
        }
        return faces;
    }

    /** The eyes: dark pixels between the face's skin edges on the rows of the box's upper half, split at its centre. */
    private static Face measure(int[] px, int w, Rect box) {
        int midX = box.centerX();
        int[] l = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1}, r = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = box.top + box.height() / 5; y < box.top + box.height() * 3 / 5; y++) {
            int first = -1, last = -1;
            for (int x = box.left; x < box.right; x++) {
                if (isSkin(px[y * w + x])) { if (first < 0) first = x; last = x; }
            }
            for (int x = first + 1; first >= 0 && x < last; x++) {
                if (isDark(px[y * w + x])) grow(x < midX ? l : r, x, y);
            }
        }
        if (l[2] < 0 || r[2] < 0) return new Face(box, 0f, 0f, 0f, 0f);
        float lx = (l[0] + l[2]) / 2f, ly = (l[1] + l[3]) / 2f, rx = (r[0] + r[2]) / 2f, ry = (r[1] + r[3]) / 2f;
        float roll = (float) Math.toDegrees(Math.atan2(ry - ly, rx - lx));
        float yaw = ((lx + rx) / 2f - box.exactCenterX()) / (box.width() / 2f) * 90f;
        return new Face(box, yaw, roll, openness(l), openness(r));
    }

    private static void grow(int[] b, int x, int y) {
        b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y);
    }

    /** Eye height against half its width: an eye half as tall as wide is fully open. */
    private static float openness(int[] b) {
        return Math.min(1f, 2f * (b[3] - b[1] + 1) / (b[2] - b[0] + 1));
    }

    private static boolean isSkin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15;
    }

    private static boolean isDark(int c) {
        return Color.red(c) < 90 && Color.green(c) < 90 && Color.blue(c) < 90;
    }
}
