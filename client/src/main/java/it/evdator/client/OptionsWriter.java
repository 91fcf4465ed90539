/*
 * Persists options: Options.write calls beginWriting, one typed write per option in declaration
 * order, then finishWriting.
 */
package it.evdator.client;

public interface OptionsWriter {
	public void writeString(String name, String value);
	public void writeBoolean(String name, boolean value);
	public void writeInteger(String name, int value);
	public void writeRGB(String name, RGBColor c);
	public void beginWriting();
	public void finishWriting();
}
