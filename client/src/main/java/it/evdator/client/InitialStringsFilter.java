/*
 * Sends one-time replies when trigger strings from the input list appear in received data; the
 * output entry at the same index holds the reply.
 */
package it.evdator.client;

import java.util.ArrayList;

public class InitialStringsFilter extends InputFilter {
	private ArrayList<String> input = new ArrayList<String> ();
	private ArrayList<String> output = new ArrayList<String> ();
	private Writer writer;
	
	public InitialStringsFilter(Writer writer) {
		this.writer = writer;
	}
	
	public void writeToOutStream(String line) {
		writer.writeOutNoEcho(line);
	}
	
	public ArrayList<String> getInputStrings() {
		return input;
	}
	
	public ArrayList<String> getOutputStrings() {
		return output;
	}
	
	public void filter(Reader reader, byte[] buffer, int j) {
		// se tutte le stringhe iniziali di input sono a null, le liste vengono svuotate
		boolean found = true;
		
		for (int i = 0; i < input.size(); i++) {
			String initialString = input.get(i);
			// found ends true only when every entry was null before this call, so pairs used up
			// here are cleared on a later call.
			found = found && initialString == null;
			
			if (initialString == null)
				continue;
			
			int k = indexOf(buffer, initialString, 0, j);
			if (k >= 0) {
				String response = output.get(i);
				input.set(i, null);
				output.set(i, null);
				// Unless the type char is 'x', the reply also goes back into the buffer between &Y
				// and &- markers.
				char type = response.charAt(0);
				String msg = response.substring(1);
				writeToOutStream(msg);
				if (type != 'x')
					j = reader.insertIntoBuffer("&Y"+msg+"&-", j);
			}
		}
		
		if (found) {
			input.clear();
			output.clear();
		}
	}
}
