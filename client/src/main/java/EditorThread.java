import java.util.StringTokenizer;

/**
 * Shows an editor and, once it is closed, sends each content line and then ##ce_save, or
 * ##ce_abort on cancel. With status BOH nothing is sent.
 */
public class EditorThread extends Thread {
	TheGate tg;
	Editor	editor;
	
	EditorThread(TheGate tg, Editor editor) {
		this.tg = tg;
		this.editor  = editor;
	}
	
	// Mostra l'editor e invia al server il contenuto salvato.
	@Override
	public void run() {
		editor.setVisible(true);
		// se l'editor e' non-modale, blocco questo thread
		// finche' l'editor non manda la notify (salva o annulla).
		if (!editor.isModal()) {
			try {
				synchronized (editor) {
					// A save or cancel that came before this wait has already set the status.
					while (editor.getStatus() == Editor.BOH)
						editor.wait();
				}
			} catch (InterruptedException ignit) {}
		}
		// nel caso di controllo modale, l'execution control verra'
		// restituito al chiamante solo dopo la chiusura dell'editor.
		int status = editor.getStatus();
		String contenuto = editor.getContent();
		editor = null;

		if (status == Editor.SAVED) {
			StringTokenizer st = new StringTokenizer(contenuto, "\r\n");
			// Holding tg keeps the lines and the closing ##ce_save together against other code
			// that also locks tg.
			synchronized (tg) {
				while (st.hasMoreTokens()) {
					tg.sendCommand(st.nextToken(), false);
				}
				tg.sendCommand("##ce_save", false);
			}
		} else if (status == Editor.CANCELED) {
			tg.sendCommand("##ce_abort", false);
		}
	}
}
