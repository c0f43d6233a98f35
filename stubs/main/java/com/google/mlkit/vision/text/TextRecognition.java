// Stands in for ML Kit's TextRecognition entry point (needs Google Play services and native code).
package com.google.mlkit.vision.text;

public class TextRecognition {

    private TextRecognition() {
    }

    public static TextRecognizer getClient() {
        return new TextRecognizer();
    }
}
