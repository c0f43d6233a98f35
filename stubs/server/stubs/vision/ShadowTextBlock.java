// Stand-in for Google Vision's recognised text block (play-services-vision, built only by its model): a Robolectric shadow holding its lines, made by ShadowTextRecognizer.
package stubs.vision;

import com.google.android.gms.vision.text.Line;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the line list is modelled: getValue joins the line values with newlines, and no box, corner
 * points or language are set.
 */
@Implements(TextBlock.class)
public class ShadowTextBlock {

    private List<Line> lines = new ArrayList<>();

    static TextBlock of(List<Line> lines) {
        TextBlock block = Shadow.newInstanceOf(TextBlock.class);
        ShadowTextBlock shadow = Shadow.extract(block);
        shadow.lines = new ArrayList<>(lines);
        return block;
    }

    @Implementation
    protected List<? extends Text> getComponents() {
        return lines;
    }

    @Implementation
    protected String getValue() {
        StringBuilder value = new StringBuilder();
        for (Line line : lines) {
            value.append(value.length() == 0 ? "" : "\n").append(line.getValue());
        }
        return value.toString();
    }
}
