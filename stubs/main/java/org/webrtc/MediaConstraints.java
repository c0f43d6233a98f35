// Stand-in for the WebRTC media engine's media constraints (org.webrtc, old 1.0 and newer API).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Key-value constraints of a call or a source. */
public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();
}
