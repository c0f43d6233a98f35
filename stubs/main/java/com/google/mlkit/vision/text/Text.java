// Stands in for ML Kit's recognised Text (needs Google Play services): the text read from a frame.
package com.google.mlkit.vision.text;

public class Text {

    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
