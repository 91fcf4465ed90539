/*
 * Base for filters over received byte buffers, with helpers that find a string's default-charset
 * bytes within a range.
 */
package it.evdator.client;

public abstract class InputFilter {
	public abstract void filter(Reader reader, byte[] buffer, int n);

	protected int indexOf(byte[] buffer, String source, int start, int end) {
		byte[] bytes = source.getBytes();
		int max = bytes.length;
		
		for (int i = start; i+max <= end; i++) {
			int j;
			for (j = 0; j < max && buffer[i+j] == bytes[j]; j++);
			if (j >= max)
				return i;
		}
		
		return -1;
	}
	
	protected int lastIndexOf(byte[] buffer, String source, int start) {
		byte[] bytes = source.getBytes();
		int max = bytes.length;
		
		// Scans backward so the rightmost match wins, and any match must end by start.
		for (int i = start-max; i >= 0; i--) {
			int j;
			for (j = 0; j < max && buffer[i+j] == bytes[j]; j++);
			if (j >= max)
				return i;
		}
		
		return -1;
	}
}
