// Stand-in for Google Vision's text recogniser (play-services-vision; its model comes from Google Play services, which this JVM lacks): a Robolectric shadow that hands the frame to the OCR of the new SDK's MRZ reading (the ML Kit recogniser stand-in over Tesseract) and returns the lines read as text blocks.
package stubs.vision;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Line;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** All lines read from a frame form one block; each line's box spans the frame's width at its row. */
@Implements(TextRecognizer.class)
public class ShadowTextRecognizer {

    @Implementation
    protected boolean isOperational() {
        return true;
    }

    @Implementation
    protected void release() {
    }

    @Implementation
    protected SparseArray<TextBlock> detect(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer grey = frame.getGrayscaleImageData();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int luma = grey.get(i) & 0xff;
            pixels[i] = 0xff000000 | (luma << 16) | (luma << 8) | luma;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        AtomicReference<String> text = new AtomicReference<>("");
        CountDownLatch read = new CountDownLatch(1);
        TextRecognition.getClient().process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(result -> {
                    text.set(result.getText());
                    read.countDown();
                })
                .addOnFailureListener(e -> read.countDown());
        try {
            read.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String[] rows = text.get().split("\n");
        List<Line> lines = new ArrayList<>();
        int rowHeight = height / Math.max(1, rows.length);
        for (int i = 0; i < rows.length; i++) {
            if (!rows[i].trim().isEmpty()) {
                lines.add(ShadowLine.of(rows[i].trim(), new Rect(0, i * rowHeight, width, (i + 1) * rowHeight)));
            }
        }
        SparseArray<TextBlock> blocks = new SparseArray<>();
        if (!lines.isEmpty()) {
            blocks.put(0, ShadowTextBlock.of(lines));
        }
        return blocks;
    }
}
