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
import net.sourceforge.tess4j.Tesseract;

public class TextRecognizer {

    /** One engine, used by one thread at a time. */
    private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "text-recognizer");
        t.setDaemon(true);
        return t;
    });
    private static Tesseract tesseract;

    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        BufferedImage frame = toImage(bitmap);
        return new Task<>(ENGINE, () -> new Text(engine().doOCR(frame).trim()));
    }

    private static BufferedImage toImage(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return image;
    }

    private static Tesseract engine() {
        if (tesseract == null) {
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
