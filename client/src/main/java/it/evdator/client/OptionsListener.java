/*
 * Notified by Options with each key and value that setOption changes.
 */
package it.evdator.client;

public interface OptionsListener {
	public void optionChanged(String name, Object newOption);
}
