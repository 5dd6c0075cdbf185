/*
 * Converts bytes to and from standard Base64 with '=' padding, using one 64-character table both
 * ways. encode reads a slice of an array, and decode accepts any string, skipping characters
 * outside the table. For example, the single byte 0x4D packs to 0x4D0000, whose sextets 19 and 16
 * give "TQ==".
 */
package app.net;

import java.io.ByteArrayOutputStream;

/**
 * Base64 for report payloads: three bytes become four characters, so a 384-byte chunk is exactly
 * 512 characters.
 */
public class PayloadCodec {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] buf, int offset, int length) {
        // The capacity rounds up to whole groups; a length of 5 reserves 8 characters.
        StringBuffer out = new StringBuffer((length + 2) / 3 * 4);
        for (int i = 0; i < length; i += 3) {
            int n = (buf[offset + i] & 0xFF) << 16;
            if (i + 1 < length) {
                n |= (buf[offset + i + 1] & 0xFF) << 8;
            }
            if (i + 2 < length) {
                n |= buf[offset + i + 2] & 0xFF;
            }
            out.append(ALPHABET.charAt(n >> 18 & 63));
            out.append(ALPHABET.charAt(n >> 12 & 63));
            out.append(i + 1 < length ? ALPHABET.charAt(n >> 6 & 63) : '=');
            out.append(i + 2 < length ? ALPHABET.charAt(n & 63) : '=');
        }
        return out.toString();
    }

    /**
     * Characters outside the alphabet, such as the '=' padding, are skipped.
     */
    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int n = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); ++i) {
            int value = ALPHABET.indexOf(text.charAt(i));
            if (value < 0) {
                continue;
            }
            // Shifting out the high bits of n does no harm, since only the low 14 bits are read.
            // Fewer than 8 bits left at the end are dropped.
            n = n << 6 | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write(n >> bits & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
