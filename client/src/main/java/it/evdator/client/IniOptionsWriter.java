/*
 * Builds options text in memory as "name = value" lines and writes it to opzioni as UTF-8.
 * beginWriting empties the text, each write method appends one line, and finishWriting replaces
 * the file with everything appended since the last beginWriting.
 */
package it.evdator.client;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class IniOptionsWriter implements OptionsWriter {
    private String contents = "";

    @Override
    public void writeString(String name, String value) {
        contents += name + " = " + value + "\n";
    }

    @Override
    public void writeBoolean(String name, boolean value) {
        // Written as true or false, which IniOptionsReader reads back as the same value.
        String sval = value ? "true" : "false";
        contents += name + " = " + sval + "\n";
    }

    @Override
    public void writeInteger(String name, int value) {
        contents += name + " = " + value + "\n";
    }

    @Override
    public void writeRGB(String name, RGBColor value) {
        // Written as "r, g, b", which IniOptionsReader splits on comma and space into three
        // integers.
        String sval = value.r + ", " + value.g + ", " + value.b;
        contents += name + " = " + sval + "\n";
    }

    @Override
    public void beginWriting() {
        contents = "";
    }

    @Override
    public void finishWriting() {
        try {
            FileOutputStream fos = new FileOutputStream("opzioni");
            try {
                fos.write(contents.getBytes("UTF8"));
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException fnfe) {
            ErrLogger.logerror("Impossibile scrivere sul file opzioni");
        } catch (IOException ioe) {
            ErrLogger.logerror(ioe);
        }
    }
}
