package it.evdator.client;

/**
 * Filters that work on the outgoing buffer in place; nothing is returned.
 */
public interface OutputFilter {
	/**
	 * Filtra il buffer passato.
	 * @param buffer buffer corrente contenente l'output su cui operare.
	 */
	public void filter(byte[] buffer);
}
