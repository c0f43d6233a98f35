/*
 * Looks through text detector output for a two-line machine-readable zone and reports it when it
 * validates as TD3. Each pass walks every line of every block in order, strips spaces and maps «
 * to <. It then looks for a line of 41 to 47 characters followed directly by one of exactly 44. A
 * pair that passes MrzValidator.isValid reaches the listener, together with a box from the first
 * line's top-left to the second line's bottom-right.
 */
package com.zenmeto.sdk.cardio;

import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.zenmeto.sdk.model.Logger;

public class MrzDetectorProcessor implements Detector.Processor<TextBlock> {

    private static final String TAG = "MrzDetectorProcessor";
    private MrzListener mrzListener;

    MrzDetectorProcessor(MrzListener mrzListener) {
        this.mrzListener = mrzListener;
    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        SparseArray<TextBlock> items = detections.getDetectedItems();

        String[] detectedLines = new String[2];
        Rect boundingBox = new Rect();

        // lineNumber is 0 while searching for a first line and 1 once one is held. It carries
        // across blocks, so the pair may span two adjacent blocks.
        for (int i = 0, lineNumber = 0; i < items.size(); ++i) {
            TextBlock item = items.valueAt(i);
            for (int l = 0; l < item.getComponents().size(); l++) {
                Text textLine = (Text) item.getComponents().get(l);
                String lineValue = textLine.getValue().replace(" ", "");
                lineValue = lineValue.replace("«", "<");

                if (lineValue.length() > 40 && lineValue.length() < 48 && lineNumber == 0) {
                    detectedLines[lineNumber] = lineValue;
                    lineNumber++;

                    boundingBox.top = textLine.getBoundingBox().top;
                    boundingBox.left = textLine.getBoundingBox().left;

                    Logger.getInstance().info(TAG, lineValue);
                    continue;
                } else if (lineValue.length() == 44 && lineNumber == 1) {
                    detectedLines[lineNumber] = lineValue;
                    boundingBox.bottom = textLine.getBoundingBox().bottom;
                    boundingBox.right = textLine.getBoundingBox().right;

                    if (MrzValidator.isValid(detectedLines, MrzFormat.TD3)) {
                        MrzLines mrzLines = new MrzLines(detectedLines);
                        mrzListener.onMRZValidate(mrzLines, boundingBox, MrzFormat.TD3);
                    }
                    Logger.getInstance().info(TAG, lineValue);
                    lineNumber = 0;
                } else {
                    // Any non-matching line resets the search, and it is not retried as a first
                    // line. For example, a 45-character line at state 1 fails the exact-44 test
                    // and is dropped.
                    lineNumber = 0;
                    continue;
                }
            }
        }
    }

    @Override
    public void release() {
    }
}
