/*
 * Rewrites UTF-8 accented vowels in place, upper and lower case, grave and acute, as two ASCII
 * bytes: the plain vowel followed by an apostrophe. The constructor fills a 256-entry table
 * indexed by the second byte of a pair whose first byte is 0xc3. filter scans the buffer and
 * overwrites both bytes of a pair wherever the table holds a non-zero letter. The array length
 * never changes.
 */
package it.evdator.client;

public class AccentOutputFilter implements OutputFilter {
    private static final byte UTF8_FIRSTBYTE = (byte)0xc3;
    private static final int UTF8_AGRAVE_U = 0x80;
    private static final int UTF8_AACUTE_U = 0x81;
    private static final int UTF8_EGRAVE_U = 0x88;
    private static final int UTF8_EACUTE_U = 0x89;
    private static final int UTF8_IGRAVE_U = 0x8c;
    private static final int UTF8_IACUTE_U = 0x8d;
    private static final int UTF8_OGRAVE_U = 0x92;
    private static final int UTF8_OACUTE_U = 0x93;
    private static final int UTF8_UGRAVE_U = 0x99;
    private static final int UTF8_UACUTE_U = 0x9a;
    private static final int UTF8_AGRAVE_L = 0xa0;
    private static final int UTF8_AACUTE_L = 0xa1;
    private static final int UTF8_EGRAVE_L = 0xa8;
    private static final int UTF8_EACUTE_L = 0xa9;
    private static final int UTF8_IGRAVE_L = 0xac;
    private static final int UTF8_IACUTE_L = 0xad;
    private static final int UTF8_OGRAVE_L = 0xb2;
    private static final int UTF8_OACUTE_L = 0xb3;
    private static final int UTF8_UGRAVE_L = 0xb9;
    private static final int UTF8_UACUTE_L = 0xba;

    /**
     * Indexed by the unsigned value of the continuation byte. A zero entry leaves that pair
     * unchanged, so only the twenty listed codes are rewritten.
     */
    private byte[] replacement;

    public AccentOutputFilter() {
        replacement = new byte[256];
        replacement[UTF8_AGRAVE_U] = (byte)'A';
        replacement[UTF8_AACUTE_U] = (byte)'A';
        replacement[UTF8_EGRAVE_U] = (byte)'E';
        replacement[UTF8_EACUTE_U] = (byte)'E';
        replacement[UTF8_IGRAVE_U] = (byte)'I';
        replacement[UTF8_IACUTE_U] = (byte)'I';
        replacement[UTF8_OGRAVE_U] = (byte)'O';
        replacement[UTF8_OACUTE_U] = (byte)'O';
        replacement[UTF8_UGRAVE_U] = (byte)'U';
        replacement[UTF8_UACUTE_U] = (byte)'U';
        replacement[UTF8_AGRAVE_L] = (byte)'a';
        replacement[UTF8_AACUTE_L] = (byte)'a';
        replacement[UTF8_EGRAVE_L] = (byte)'e';
        replacement[UTF8_EACUTE_L] = (byte)'e';
        replacement[UTF8_IGRAVE_L] = (byte)'i';
        replacement[UTF8_IACUTE_L] = (byte)'i';
        replacement[UTF8_OGRAVE_L] = (byte)'o';
        replacement[UTF8_OACUTE_L] = (byte)'o';
        replacement[UTF8_UGRAVE_L] = (byte)'u';
        replacement[UTF8_UACUTE_L] = (byte)'u';
    }

    @Override
    public void filter(byte[] bytes) {
        // The loop runs only while a following byte exists, so a 0xc3 in the last position is
        // never examined.
        int i = 0;

        // replaces a two-byte UTF-8 accented vowel with the plain vowel and an apostrophe
        while (i + 1 < bytes.length) {
            if (bytes[i] == UTF8_FIRSTBYTE) {
                // Masking with 0xff turns the signed byte into an index from 0 to 255.
                // Continuation bytes of 0x80 and up would otherwise be negative indexes.
                byte r = replacement[0xff & bytes[i + 1]];
                if (r != 0) {
                    // Both bytes are consumed, so scanning resumes after the pair. For example,
                    // 0xc3 0xa8 becomes 'e' followed by '\''.
                    bytes[i++] = r;
                    bytes[i++] = '\'';
                    continue;
                }
            }
            i++;
        }
    }
}
