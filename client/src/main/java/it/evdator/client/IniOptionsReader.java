/*
 * Loads options from the file opzioni in the working directory and passes each one to the Options
 * object through a typed setter. read loads the whole file as UTF-8. parse splits it into lines,
 * cuts each line at //, and splits it at the first '='. parseEntry looks up the name in typeMap to
 * choose String, Boolean, Integer or RGBColor handling. Names that are missing from typeMap or
 * mapped to another class are ignored, and bad numbers or colours are logged and skipped.
 */
package it.evdator.client;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

public class IniOptionsReader implements OptionsReader {
    private HashMap<String, Class<?>> typeMap;
    private Options optManager;

    public IniOptionsReader(HashMap<String, Class<?>> typeMap,
            Options optManager) {
        this.typeMap = typeMap;
        this.optManager = optManager;
    }

    private void parseEntry(String name, String value) {
        if (name == null || name.equals(""))
            return;

        try {
            // typeMap is searched with the lower-cased name, but the setter receives the name as
            // written.
            Class<?> c = typeMap.get(name.toLowerCase());
            if (c == String.class) {
                optManager.setStringField(name, value);
            } else if (c == Boolean.class) {
                // Only "true" or "on", in any letter case, give true. Any other text, such as
                // "yes", gives false.
                value = value.toLowerCase();
                boolean b = value.equals("true") || value.equals("on");

                optManager.setBooleanField(name, b);
            } else if (c == Integer.class) {
                int i = Integer.parseInt(value);

                optManager.setIntegerField(name, i);
            } else if (c == RGBColor.class) {
                // Comma and space are both delimiters, so "255, 128, 0" and "255,128,0" each give
                // three tokens. Any other token count is an error.
                StringTokenizer st = new StringTokenizer(value, ", ");
                if (st.countTokens() != 3) {
                    throw new IllegalArgumentException();
                }

                int r = Integer.parseInt(st.nextToken());
                int g = Integer.parseInt(st.nextToken());
                int b = Integer.parseInt(st.nextToken());

                RGBColor rgb = new RGBColor(r, g, b);

                optManager.setRGBField(name, rgb);
            }
        } catch (NumberFormatException nfe) {
            ErrLogger.logerror("Formato numero non valido in file opzioni: "
                    + name + " = " + value, nfe);
        } catch (IllegalArgumentException iae) {
            // Reached only for a wrong token count, because NumberFormatException is a subclass
            // and is caught first.
            ErrLogger.logerror("Formato colore RGB errato: " + name + " = "
                    + value, iae);
        }
    }

    private void parse(String s) {
        // Both \r and \n are delimiters, so CRLF line ends and blank lines produce no empty
        // entries.
        StringTokenizer st = new StringTokenizer(s, "\r\n");
        while (st.hasMoreTokens()) {
            s = st.nextToken();
            // A // anywhere cuts the line, including inside a value.
            int pos = s.indexOf("//");
            if (pos > -1) {
                s = s.substring(0, pos);
            }
            pos = s.indexOf('=');
            if (pos < 0)
                continue;
            // Splits at the first '=', so a value may contain '='. For example, "a = b = c" gives
            // name "a" and value "b = c".
            parseEntry(s.substring(0, pos).trim(), s.substring(pos + 1).trim());
        }
    }

    @Override
    public void read() {
        try {
            FileInputStream in = new FileInputStream("opzioni");
            byte b[];
            try {
                // The buffer is sized to the file's length and filled by a single read call.
                b = new byte[(int) in.getChannel().size()];
                in.read(b);
            } finally {
                in.close();
            }

            parse(new String(b, "UTF8"));
        } catch (FileNotFoundException fnfe) {
            ErrLogger.logerror("Impossibile aprire il file opzioni");
        } catch (IOException ioe) {
            ErrLogger.logerror(ioe);
        }
    }
}
