/*
 * Searches the first len bytes of incoming data for "ersione" and then for the next newline. When
 * both are found, it inserts the dedication, the version and a contact link at that newline, then
 * removes itself from the reader so that later data passes untouched. Otherwise nothing changes
 * and the next call tries again.
 */
package it.evdator.client;

/** adds the client banner after the server's version line
*/
public class InitialClientBannerFilter extends InputFilter {
    private static String centerDedication(String d) {
        if (d == null || d.equals("")) {
            return d;
        }
        // Pads the text to centre it in 80 columns. A 20-character dedication gets 30 leading
        // spaces, and text of 80 or more characters gets none.
        int sp = (80 - d.length()) / 2;
        String sps = "";
        for (int i = 0; i < sp; i++) {
            sps += " ";
        }
        return sps + "&G" + d + "&-\n";
    }

    private String version;
    private String dedication;

    public InitialClientBannerFilter(String c, String d) {
        super();
        version = c;
        dedication = centerDedication(d);
    }

    @Override
    public void filter(Reader r, byte[] b, int len) {
        int ivers = indexOf(b, "ersione", 0, len);
        if (ivers < 0) {
            return;
        }
        int nl = indexOf(b, "\n", ivers, len);
        if (nl < 0) {
            return;
        }
        String add = "\n\n"
                + dedication
                + "                                &CArgento Vivo "
                + version
                + "&-\n                           &C&!ulink\"mailto:staff@mud.example,WARDEN  (Mario Rossi)\"&-";
        r.insertIntoBuffer(add, nl);

        // no longer needed
        r.removeFilter(this);
    }
}
