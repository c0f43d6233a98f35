// Stands in for the NFC link to a document's chip: a Robolectric shadow of IsoDep whose transceive reaches the stand-in chip (stubs.nfc.PassportChip) the test holds to the phone.
package stubs.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/** Register with {@code @Config(shadows = ChipIsoDep.class)}. */
@Implements(IsoDep.class)
public class ChipIsoDep extends ShadowIsoDep {

    private static PassportChip chip;

    /** The tag of [document] brought to the phone's antenna (an ISO-DEP tag). */
    public static Tag present(PassportChip document) {
        chip = document;
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{3 /* TagTechnology.ISO_DEP */}, new Bundle[]{new Bundle()}, 0L);
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        try {
            return chip.transceive(data);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
