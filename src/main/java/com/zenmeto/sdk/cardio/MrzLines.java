package com.zenmeto.sdk.cardio;

/**
 * The lines of a machine readable zone, in reading order.
 */
public class MrzLines {

    private final String[] lines;

    public MrzLines(String[] lines) {
        this.lines = lines.clone();
    }

    public String[] getLines() {
        return lines.clone();
    }

    @Override
    public String toString() {
        return String.join("\n", lines);
    }
}
