// Stand-in for the WebRTC media engine's RTP parameters (org.webrtc, old 1.0 API).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** The encodings of a sender; maxBitrateBps caps what it sends (null: no cap). */
public class RtpParameters {

    public static class Encoding {
        public boolean active = true;
        public Integer maxBitrateBps;
    }

    public final List<Encoding> encodings = new ArrayList<>();
}
