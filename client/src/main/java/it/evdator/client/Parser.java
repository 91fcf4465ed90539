package it.evdator.client;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the game server's text and drives the client through GuiFacade.
 *
 * <p>The protocol:
 * <ol>
 * <li>Bytes are read as UTF-8 while {@code facade.doesServerSupportUTF8()}, else as ISO-8859-1.
 * {@code \r} is dropped; other text, {@code \n} included, goes to writeText in runs.</li>
 * <li>{@code &&} is a literal {@code &}. {@code &x} is toggleEcho(false) (password prompt),
 * {@code &X} is toggleEcho(true). {@code &} with any other character but {@code !} is
 * setColor(thatChar), e.g. {@code &Y...&-}.</li>
 * <li>{@code &!name"fields"} is a tag. The fields end at the first {@code "} that does not belong
 * to a tag nested inside them, so a title, description or mob name can carry colours and links.
 * Fields split on {@code ,} into as many as the tag takes; the last one keeps any further commas.
 * Numbers are decimal ints. A tag without fields is written with empty quotes, e.g.
 * {@code &!cls""}.</li>
 * <li>The stream parser ({@code new Parser(facade)}) leaves a trailing {@code &}, an unfinished
 * tag or a partial UTF-8 sequence unconsumed for its next call, and calls dataParsed() at the end
 * of each call. The {@code false} parser takes one whole String, drops an unfinished tag at its
 * end and does not call dataParsed().</li>
 * <li>A tag with an unknown name, too few fields, or a number that does not parse, or whose
 * facade call throws, is logged with ErrLogger and skipped, and parsing goes on.</li>
 * <li>The tags (fields: call):
 * font type,style,size: setFont(FontType, FontStyle by name, any case) ·
 * cls: clearScreen() ·
 * directions n,e,s,o,up,down (0 none, 1 open, 2 closable, 3 openable, 4 unlockable):
 * setDirections ·
 * clock c: setClock(c) ·
 * buttons 1 or 0: toggleButtonsMap(value==1) ·
 * god: setGod() ·
 * lastdesc: repeatLastDesc() ·
 * map b0,b1,...: setMapData(byte[]) ·
 * mobmap b0,b1,...: setMobMapData(byte[]) (bytes as decimal numbers 0-255) ·
 * logged: setLogged() ·
 * recode: doRecode() ·
 * link command,text: writeLink ·
 * ulink url,text: writeUlink ·
 * modstop name: modStop ·
 * modcmd name,commands: modCmd ·
 * module name,definitionFile[,commandsFile]: module (3 or 2 args) ·
 * editor maxchars,modal(1/0),title,text: openEditor(maxchars,title,text,modal) ·
 * canceleditor: cancelEditor() ·
 * mob icon,state,count,marks,target,name: writeMob ·
 * obj icon,state,count,marks,target,name: writeObj ·
 * activeicon icon,target: writeActiveIcon ·
 * icon file: writeIcon ·
 * status hit,hitmax,mana,manamax,move,movemax: setStatus ·
 * title text: writeTitle ·
 * desc text: writeDescription ·
 * image file: displayImage ·
 * imagegamma file,r,g,b: displayImageGamma ·
 * ceimage file: displayCEImage ·
 * email address: setEmail ·
 * audio file: playAudio ·
 * stopmusic: stopMusic().</li>
 * </ol>
 */
public class Parser {
    private GuiFacade facade;
    private boolean stream;

    public Parser(GuiFacade facade) {
        this(facade, true);
    }

    public Parser(GuiFacade facade, boolean stream) {
        this.facade = facade;
        this.stream = stream;
    }

    /**
     * Parses the first size bytes of buffer and returns how many of them were consumed.
     */
    public int parse(byte[] buffer, int size) {
        // The encoding is checked on every call, so a change takes effect from the next chunk.
        boolean utf8 = facade.doesServerSupportUTF8();
        Charset cs = utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        // Drops a trailing incomplete UTF-8 sequence so it is not decoded into replacement
        // characters; those bytes count as unconsumed.
        int end = utf8 ? completeUtf8(buffer, size) : size;
        String text = new String(buffer, 0, end, cs);
        int used = parseText(text);
        // Turns the consumed character count back into bytes by re-encoding the prefix. Example:
        // UTF-8 "é&" is 3 bytes, 1 character is used, "é" re-encodes to 2, so 2 is returned and
        // the "&" byte waits.
        if (used < text.length()) {
            end = text.substring(0, used).getBytes(cs).length;
        }
        if (stream) {
            facade.dataParsed();
        }
        // Bytes from this count on must be passed again at the start of the next call.
        return end;
    }

    public void parse(String text) {
        parseText(text);
        if (stream) {
            facade.dataParsed();
        }
    }

    /** The length of the prefix that does not end inside a UTF-8 sequence. */
    private static int completeUtf8(byte[] b, int size) {
        // Looks back at most 3 bytes, as a UTF-8 sequence has at most 4; bytes of the form
        // 10xxxxxx are continuations and are skipped.
        for (int i = size - 1; i >= 0 && i >= size - 3; i--) {
            int c = b[i] & 0xff;
            if ((c & 0xc0) == 0x80) {
                continue;
            }
            int len = c >= 0xf0 ? 4 : c >= 0xe0 ? 3 : c >= 0xc0 ? 2 : 1;
            // Example: a buffer ending E2 82 has a 3-byte lead with only 2 bytes present, so the
            // lead's index is returned and both bytes wait.
            return (size - i < len) ? i : size;
        }
        return size;
    }

    /** Returns how many characters were consumed; the rest waits for more data. */
    private int parseText(String s) {
        StringBuilder run = new StringBuilder();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            // Dropped without flushing, so "\r\n" reaches writeText as a single "\n".
            if (c == '\r') {
                i++;
                continue;
            }
            if (c != '&') {
                run.append(c);
                i++;
                continue;
            }
            // A lone '&' at the end waits for the next chunk; the non-stream parser drops it,
            // since it reports the whole string consumed.
            if (i + 1 >= n) {
                break;
            }
            char d = s.charAt(i + 1);
            if (d == '&') {
                run.append('&');
                i += 2;
                continue;
            }
            // Pending text goes out before any colour, echo or tag call so the calls keep the
            // stream's order.
            flush(run);
            if (d != '!') {
                if (d == 'x') {
                    facade.toggleEcho(false);
                } else if (d == 'X') {
                    facade.toggleEcho(true);
                } else {
                    facade.setColor(d);
                }
                i += 2;
                continue;
            }
            int q = nameEnd(s, i + 2);
            if (q < 0) {
                break;
            }
            String name = s.substring(i + 2, q);
            // A name not followed by '"' is logged and parsing resumes at the character after the
            // name, which is then treated as text.
            if (q >= n || s.charAt(q) != '"') {
                ErrLogger.logerror("Tag malformato: &!" + name);
                i = q;
                continue;
            }
            int close = fieldsEnd(s, q + 1);
            if (close < 0) {
                break;
            }
            tag(name, s.substring(q + 1, close));
            i = close + 1;
        }
        flush(run);
        // The non-stream parser always reports everything consumed, so an unfinished tag at the
        // end is dropped.
        return stream ? i : n;
    }

    /** Index after the tag name, or -1 when the text ends inside it. */
    private static int nameEnd(String s, int from) {
        int j = from;
        while (j < s.length() && Character.isLetter(s.charAt(j))) {
            j++;
        }
        // A name running to the end of the text gives -1 even if complete, because its opening
        // quote has not arrived.
        return j < s.length() ? j : -1;
    }

    /** Index of the quote closing the fields that start at from, or -1 when it has not come. */
    private static int fieldsEnd(String s, int from) {
        int j = from;
        while (j < s.length()) {
            char c = s.charAt(j);
            if (c == '"') {
                return j;
            }
            if (c != '&') {
                j++;
                continue;
            }
            if (j + 1 >= s.length()) {
                return -1;
            }
            // "&&", colour and echo codes are skipped as pairs, so a '"' right after '&' does not
            // close the fields.
            if (s.charAt(j + 1) != '!') {
                j += 2;
                continue;
            }
            int q = nameEnd(s, j + 2);
            if (q < 0) {
                return -1;
            }
            if (s.charAt(q) != '"') {
                j = q;
                continue;
            }
            // Nested tags are skipped recursively, so stack depth grows with nesting depth.
            int close = fieldsEnd(s, q + 1);
            if (close < 0) {
                return -1;
            }
            j = close + 1;
        }
        return -1;
    }

    private void flush(StringBuilder run) {
        if (run.length() > 0) {
            facade.writeText(run.toString());
            run.setLength(0);
        }
    }

    /**
     * The limit keeps commas in the last field: "a,b,c,d" with count 2 gives "a" and "b,c,d". Text
     * fields are not trimmed.
     */
    private static String[] fields(String f, int count) {
        String[] res = f.split(",", count);
        if (res.length < count) {
            throw new IllegalArgumentException("campi insufficienti: " + f);
        }
        return res;
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    /**
     * Values above 127 wrap when cast, e.g. 200 becomes -56. An empty list gives one empty field,
     * which fails to parse, so the tag is skipped.
     */
    private static byte[] bytes(String f) {
        String[] v = f.split(",");
        byte[] b = new byte[v.length];
        for (int k = 0; k < v.length; k++) {
            b[k] = (byte) num(v[k]);
        }
        return b;
    }

    private void tag(String name, String f) {
        // Any exception, including an unknown FontType or FontStyle name or a failing facade call,
        // is logged so one bad tag does not stop parsing.
        try {
            String[] a;
            if (name.equals("font")) {
                a = fields(f, 3);
                facade.setFont(FontType.valueOf(a[0].trim().toUpperCase()),
                        FontStyle.valueOf(a[1].trim().toUpperCase()), num(a[2]));
            } else if (name.equals("cls")) {
                facade.clearScreen();
            } else if (name.equals("directions")) {
                a = fields(f, 6);
                facade.setDirections(num(a[0]), num(a[1]), num(a[2]), num(a[3]), num(a[4]),
                        num(a[5]));
            } else if (name.equals("clock")) {
                // Only the first character is used; empty fields throw and the tag is skipped.
                facade.setClock(f.charAt(0));
            } else if (name.equals("buttons")) {
                // Any number other than 1 turns the buttons off.
                facade.toggleButtonsMap(num(f) == 1);
            } else if (name.equals("god")) {
                facade.setGod();
            } else if (name.equals("lastdesc")) {
                facade.repeatLastDesc();
            } else if (name.equals("map")) {
                facade.setMapData(bytes(f));
            } else if (name.equals("mobmap")) {
                facade.setMobMapData(bytes(f));
            } else if (name.equals("logged")) {
                facade.setLogged();
            } else if (name.equals("recode")) {
                facade.doRecode();
            } else if (name.equals("link")) {
                a = fields(f, 2);
                facade.writeLink(a[0], a[1]);
            } else if (name.equals("ulink")) {
                a = fields(f, 2);
                facade.writeUlink(a[0], a[1]);
            } else if (name.equals("modstop")) {
                facade.modStop(f);
            } else if (name.equals("modcmd")) {
                a = fields(f, 2);
                facade.modCmd(a[0], a[1]);
            } else if (name.equals("module")) {
                // The two-field split only checks that at least two fields exist; the three-way
                // split picks the variant, and its third field keeps any commas.
                a = fields(f, 2);
                String[] b = f.split(",", 3);
                if (b.length == 3) {
                    facade.module(b[0], b[1], b[2]);
                } else {
                    facade.module(a[0], a[1]);
                }
            } else if (name.equals("editor")) {
                a = fields(f, 4);
                // The argument order differs from the field order: title is a[2], text a[3], modal
                // a[1].
                facade.openEditor(num(a[0]), a[2], a[3], num(a[1]) == 1);
            } else if (name.equals("canceleditor")) {
                facade.cancelEditor();
            } else if (name.equals("mob")) {
                a = fields(f, 6);
                facade.writeMob(num(a[0]), num(a[1]), num(a[2]), a[3], a[4], a[5]);
            } else if (name.equals("obj")) {
                a = fields(f, 6);
                facade.writeObj(num(a[0]), num(a[1]), num(a[2]), a[3], a[4], a[5]);
            } else if (name.equals("activeicon")) {
                a = fields(f, 2);
                facade.writeActiveIcon(num(a[0]), a[1]);
            } else if (name.equals("icon")) {
                facade.writeIcon(f);
            } else if (name.equals("status")) {
                a = fields(f, 6);
                facade.setStatus(num(a[0]), num(a[1]), num(a[2]), num(a[3]), num(a[4]),
                        num(a[5]));
            } else if (name.equals("title")) {
                facade.writeTitle(f);
            } else if (name.equals("desc")) {
                facade.writeDescription(f);
            } else if (name.equals("image")) {
                facade.displayImage(f);
            } else if (name.equals("imagegamma")) {
                a = fields(f, 4);
                facade.displayImageGamma(a[0], num(a[1]), num(a[2]), num(a[3]));
            } else if (name.equals("ceimage")) {
                facade.displayCEImage(f);
            } else if (name.equals("email")) {
                facade.setEmail(f);
            } else if (name.equals("audio")) {
                facade.playAudio(f);
            } else if (name.equals("stopmusic")) {
                facade.stopMusic();
            } else {
                ErrLogger.logerror("Tag sconosciuto: " + name);
            }
        } catch (Exception e) {
            ErrLogger.logerror("Tag " + name + "\"" + f + "\" ignorato", e);
        }
    }
}
