// Stand-in for Google Vision's recognised text line (play-services-vision, built only by its model): a Robolectric shadow holding the line's text and box, made by ShadowTextRecognizer.
package stubs.vision;

import android.graphics.Rect;

import com.google.android.gms.vision.text.Line;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(Line.class)
public class ShadowLine {

    private String value;
    private Rect box;

    static Line of(String value, Rect box) {
        Line line = Shadow.newInstanceOf(Line.class);
        ShadowLine shadow = Shadow.extract(line);
        shadow.value = value;
        shadow.box = box;
        return line;
    }

    @Implementation
    protected String getValue() {
        return value;
    }

    @Implementation
    protected Rect getBoundingBox() {
        return new Rect(box);
    }
}
