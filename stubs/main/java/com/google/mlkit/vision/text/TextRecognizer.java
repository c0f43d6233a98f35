// Stands in for ML Kit's on-device text recogniser (needs Google Play services and native code): reads the frame's text with Tesseract (tess4j over Debian's libtesseract).
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.sun.jna.Library;
import com.sun.jna.Native;
import net.sourceforge.tess4j.Tesseract;

public class TextRecognizer {

    /** Each client has its own engine, used by one thread at a time. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "text-recognizer");
        t.setDaemon(true);
        return t;
    });
    private Tesseract tesseract;

    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        BufferedImage frame = toImage(bitmap);
        return new Task<>(worker, () -> new Text(engine().doOCR(frame).trim()));
    }

    private static BufferedImage toImage(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return image;
    }

    /** The C library's setenv, to set Tesseract's OpenMP limit before the library loads. */
    private interface LibC extends Library {
        int setenv(String name, String value, int overwrite);
    }

    private Tesseract engine() {
        if (tesseract == null) {
            // OpenMP threads spin against the JVM's own: with one thread a frame takes a fraction
            // of a second, with many it takes tens of seconds.
            Native.load("c", LibC.class).setenv("OMP_THREAD_LIMIT", "1", 0);
            tesseract = new Tesseract();
            tesseract.setDatapath(tessdata());
            tesseract.setLanguage("eng");
        }
        return tesseract;
    }

    /** TESSDATA_PREFIX, else Debian's tesseract-ocr data folder (/usr/share/tesseract-ocr/VERSION/tessdata). */
    private static String tessdata() {
        String prefix = System.getenv("TESSDATA_PREFIX");
        if (prefix != null) return prefix;
        File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
        if (versions != null) {
            for (File v : versions) {
                if (new File(v, "tessdata/eng.traineddata").isFile()) return new File(v, "tessdata").getPath();
            }
        }
        throw new IllegalStateException("no tessdata with eng.traineddata: install tesseract-ocr");
    }
}
