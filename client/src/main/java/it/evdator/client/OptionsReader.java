/*
 * Loads stored option values; Options.load simply delegates to read.
 */
package it.evdator.client;

public interface OptionsReader {
	public void read();
}
