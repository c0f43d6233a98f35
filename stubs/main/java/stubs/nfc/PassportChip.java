// Stands in for an ICAO 9303 passport chip (the eMRTD applet of a document, reached over NFC): Basic Access Control, secure messaging, chip authentication, and the files COM, DG1, DG2, DG11 and DG14 of the document it holds.
package stubs.nfc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * Answers APDUs as a chip does: SELECT of the ICAO applet, GET CHALLENGE and EXTERNAL AUTHENTICATE
 * (BAC: the terminal must prove it knows the keys derived from the document's MRZ, else 6300), then
 * only secure-messaging SELECT FILE, READ BINARY and MSE:SET KAT, each checked by its MAC. MSE:SET KAT
 * is chip authentication (ECDH on P-256 with the key DG14 publishes, 3DES session keys): the chip
 * restarts secure messaging with keys only the holder of that key's private part can derive.
 */
public class PassportChip {

    private static final byte[] APPLET = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final int OK = 0x9000;

    /**
     * The chip holds only COM, DG1, DG2, DG11 and DG14, keyed by file id. There is no EF.SOD, so
     * selecting it gives 6A82 here, while a real ICAO 9303 document always carries EF.SOD for
     * passive authentication.
     */
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final byte[] kEnc;
    private final byte[] kMac;
    private final SecureRandom random = new SecureRandom();
    private byte[] rndIC;
    private byte[] ksEnc;
    private byte[] ksMac;
    private long ssc;
    private byte[] selected;
    private final KeyPair chipKey;
    private byte[] nextSeed;

    /**
     * A document given by its MRZ (lines joined by "\n"), face JPEG and DG11 details (full date of
     * birth as yyyyMMdd, place of birth, address).
     */
    public PassportChip(String mrz, byte[] faceJpeg, int faceWidth, int faceHeight, String fullDateOfBirth,
                        String placeOfBirth, String address) throws Exception {
        MRZInfo info = new MRZInfo(mrz.replace("\n", ""));
        files.put(0x011E, new COMFile("1.7", "4.0.0", new int[]{LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG, LDSFile.EF_DG11_TAG,
                LDSFile.EF_DG14_TAG}).getEncoded());
        files.put(0x0101, new DG1File(info).getEncoded());
        FaceImageInfo face = new FaceImageInfo(info.getGender(), FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, 0, new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL,
                FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0,
                new FaceImageInfo.FeaturePoint[0], faceWidth, faceHeight, new ByteArrayInputStream(faceJpeg), faceJpeg.length,
                FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        files.put(0x0102, new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(face)))).getEncoded());
        files.put(0x010B, new DG11File(info.getPrimaryIdentifier() + "<<" + info.getSecondaryIdentifier(), null, null,
                fullDateOfBirth, Collections.singletonList(placeOfBirth), Collections.singletonList(address),
                null, null, null, null, null, null, null).getEncoded());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        // A new chip-authentication key pair is made for each instance, and no EF.SOD vouches for
        // it. A real chip holds one key pair fixed when the document is issued.
        chipKey = generator.generateKeyPair();
        files.put(0x010E, new DG14File(Arrays.<SecurityInfo>asList(
                new ChipAuthenticationPublicKeyInfo(chipKey.getPublic(), BigInteger.ONE),
                new ChipAuthenticationInfo(SecurityInfo.ID_CA_ECDH_3DES_CBC_CBC, ChipAuthenticationInfo.VERSION_1, BigInteger.ONE))).getEncoded());
        String number = (info.getDocumentNumber() + "<<<<<<<<<").substring(0, 9);
        String keyInfo = number + MRZInfo.checkDigit(number) + info.getDateOfBirth() + MRZInfo.checkDigit(info.getDateOfBirth())
                + info.getDateOfExpiry() + MRZInfo.checkDigit(info.getDateOfExpiry());
        byte[] seed = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(keyInfo.getBytes("UTF-8")), 16);
        kEnc = key(seed, 1);
        kMac = key(seed, 2);
    }

    public synchronized byte[] transceive(byte[] apdu) throws GeneralSecurityException {
        if ((apdu[0] & 0x0C) == 0x0C) return secure(apdu);
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                if (apdu[2] == 0x04 && Arrays.equals(data(apdu), APPLET)) {
                    ksEnc = null;
                    return sw(OK);
                }
                return sw(0x6A82);
            case 0x84:
                rndIC = new byte[8];
                random.nextBytes(rndIC);
                return concat(rndIC, sw(OK));
            case 0x82:
                return externalAuthenticate(data(apdu));
            default:
                return sw(0x6982);
        }
    }

    private byte[] externalAuthenticate(byte[] cmd) throws GeneralSecurityException {
        if (rndIC == null || cmd.length != 40) return sw(0x6700);
        byte[] eIFD = Arrays.copyOf(cmd, 32);
        if (!Arrays.equals(mac(kMac, pad(eIFD)), Arrays.copyOfRange(cmd, 32, 40))) return sw(0x6300);
        byte[] s = des3(Cipher.DECRYPT_MODE, kEnc, eIFD);
        byte[] rndIFD = Arrays.copyOf(s, 8);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIC)) return sw(0x6300);
        byte[] kIC = new byte[16];
        random.nextBytes(kIC);
        byte[] eIC = des3(Cipher.ENCRYPT_MODE, kEnc, concat(rndIC, rndIFD, kIC));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) seed[i] = (byte) (s[16 + i] ^ kIC[i]);
        ksEnc = key(seed, 1);
        ksMac = key(seed, 2);
        ssc = 0;
        for (byte b : concat(Arrays.copyOfRange(rndIC, 4, 8), Arrays.copyOfRange(rndIFD, 4, 8))) ssc = (ssc << 8) | (b & 0xFF);
        return concat(eIC, mac(kMac, pad(eIC)), sw(OK));
    }

    /** A secure-messaging command: DO87 (enciphered data), DO97 (Le), DO8E (MAC). */
    private byte[] secure(byte[] apdu) throws GeneralSecurityException {
        if (ksEnc == null) return sw(0x6982);
        ssc++;
        byte[] body = data(apdu);
        byte[] do87 = new byte[0], do97 = new byte[0], do8e = null;
        for (int i = 0; i < body.length; ) {
            int tag = body[i] & 0xFF;
            int[] len = length(body, i + 1);
            int end = len[1] + len[0];
            byte[] whole = Arrays.copyOfRange(body, i, end);
            byte[] value = Arrays.copyOfRange(body, len[1], end);
            if (tag == 0x87) do87 = whole;
            else if (tag == 0x97) do97 = whole;
            else if (tag == 0x8E) do8e = value;
            i = end;
        }
        byte[] header = {0x0C, apdu[1], apdu[2], apdu[3]};
        if (do8e == null || !Arrays.equals(mac(ksMac, pad(concat(counter(), pad(header), do87, do97))), do8e)) {
            ksEnc = null;
            return sw(0x6988);
        }
        byte[] plain = new byte[0];
        if (do87.length > 0) {
            int[] len = length(do87, 1);
            plain = unpad(des3(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(do87, len[1] + 1, do87.length)));
        }
        int le = do97.length > 2 ? (do97[2] & 0xFF) : 0;
        byte[] answer = command(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, plain, le == 0 ? 256 : le);
        byte[] data = Arrays.copyOf(answer, answer.length - 2);
        byte[] status = Arrays.copyOfRange(answer, answer.length - 2, answer.length);
        ssc++;
        byte[] r87 = data.length == 0 ? new byte[0] : tlv(0x87, concat(new byte[]{1}, des3(Cipher.ENCRYPT_MODE, ksEnc, pad(data))));
        byte[] r99 = tlv(0x99, status);
        byte[] response = concat(r87, r99, tlv(0x8E, mac(ksMac, pad(concat(counter(), r87, r99)))), status);
        if (nextSeed != null) {
            // chip authentication: from the next command on, the keys of the shared secret
            ksEnc = key(nextSeed, 1);
            ksMac = key(nextSeed, 2);
            ssc = 0;
            nextSeed = null;
        }
        return response;
    }

    /** MSE:SET KAT: DO91 holds the terminal's ephemeral public key (04 || X || Y). */
    private byte[] keyAgreement(byte[] data) throws GeneralSecurityException {
        for (int i = 0; i < data.length; ) {
            int[] len = length(data, i + 1);
            if ((data[i] & 0xFF) == 0x91) {
                byte[] point = Arrays.copyOfRange(data, len[1], len[1] + len[0]);
                int n = (point.length - 1) / 2;
                ECPublicKey chip = (ECPublicKey) chipKey.getPublic();
                ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + n)), new BigInteger(1, Arrays.copyOfRange(point, 1 + n, point.length)));
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(chipKey.getPrivate());
                agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, chip.getParams())), true);
                nextSeed = agreement.generateSecret();
                return sw(OK);
            }
            i = len[1] + len[0];
        }
        return sw(0x6A80);
    }

    private byte[] command(int ins, int p1, int p2, byte[] data, int le) throws GeneralSecurityException {
        if (ins == 0x22 && p1 == 0x41 && p2 == 0xA6) return keyAgreement(data);
        if (ins == 0xA4 && data.length == 2) {
            selected = files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
            return sw(selected == null ? 0x6A82 : OK);
        }
        if (ins == 0xB0) {
            int offset = (p1 << 8) | p2;
            if ((p1 & 0x80) != 0) {
                selected = files.get(0x0100 | (p1 & 0x1F));
                offset = p2;
            }
            if (selected == null) return sw(0x6986);
            if (offset > selected.length) return sw(0x6B00);
            return concat(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + le)), sw(OK));
        }
        return sw(0x6D00);
    }

    private static byte[] data(byte[] apdu) {
        if (apdu.length <= 5) return new byte[0];
        return Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
    }

    /** {length, index of the value} of the BER length at [at]. */
    private static int[] length(byte[] b, int at) {
        int first = b[at] & 0xFF;
        if (first < 0x80) return new int[]{first, at + 1};
        int n = first & 0x7F, len = 0;
        for (int i = 1; i <= n; i++) len = (len << 8) | (b[at + i] & 0xFF);
        return new int[]{len, at + 1 + n};
    }

    private static byte[] tlv(int tag, byte[] value) {
        int n = value.length;
        byte[] len = n < 0x80 ? new byte[]{(byte) n} : n < 0x100 ? new byte[]{(byte) 0x81, (byte) n} : new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n};
        return concat(new byte[]{(byte) tag}, len, value);
    }

    private byte[] counter() {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) b[i] = (byte) (ssc >>> (56 - 8 * i));
        return b;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] key(byte[] seed, int counter) throws GeneralSecurityException {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(concat(seed, new byte[]{0, 0, 0, (byte) counter})), 16);
    }

    /** ISO 9797-1 padding method 2. */
    private static byte[] pad(byte[] b) {
        byte[] out = Arrays.copyOf(b, (b.length / 8 + 1) * 8);
        out[b.length] = (byte) 0x80;
        return out;
    }

    private static byte[] unpad(byte[] b) {
        int i = b.length - 1;
        while (i >= 0 && b[i] == 0) i--;
        return Arrays.copyOf(b, Math.max(i, 0));
    }

    private static byte[] des3(int mode, byte[] k16, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(concat(k16, Arrays.copyOf(k16, 8)), "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 (retail MAC) over padded data. */
    private static byte[] mac(byte[] k16, byte[] padded) throws GeneralSecurityException {
        Cipher a = Cipher.getInstance("DES/ECB/NoPadding");
        a.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(k16, 8), "DES"));
        byte[] h = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) h[j] ^= padded[i + j];
            h = a.doFinal(h);
        }
        Cipher b = Cipher.getInstance("DES/ECB/NoPadding");
        b.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(k16, 8, 16), "DES"));
        return a.doFinal(b.doFinal(h));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
