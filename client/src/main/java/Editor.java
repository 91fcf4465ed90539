import it.evdator.client.ErrLogger;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Text editor dialog whose content is returned with every line prefixed by "##ce". getStatus is
 * BOH until Annulla or Salva closes it, then CANCELED or SAVED.
 */
public class Editor extends Dialog implements ActionListener, TextListener {
	public static final int BOH = -1, SAVED = 0, CANCELED = 1;
	private	TextArea 	tarea;
	private String		copiato;
	private Button		annulla  = new Button("Annulla"),
						salva	 = new Button("Salva"),
						cancella = new Button("Cancella"),
						copia	 = new Button("Copia"),
						incolla  = new Button("Incolla"),
						taglia 	 = new Button("Taglia"),
						undo	 = new Button("Indietro"),
						redo	 = new Button("Avanti");
	/**
	 * maxc caps the text length in textValueChanged. The memory window never sets it and skips the
	 * cap.
	 */
	private int			status = BOH, maxc;
	private boolean		asy = false;
	private	boolean		memoria = false;
	private TextHistory th = new TextHistory();
	public boolean		history = true;

	// Uso questo costruttore per la finestra di ce senza memoria.
	public Editor(Frame parent, int maxlength, String titolo, String contenuto) {
		// Modal, so setVisible(true) blocks the caller until Annulla or Salva hides the dialog.
		super(parent, true);			// Modal dialog.

		maxc = maxlength;

		setSize(640, 320);
		setTitle(titolo);
		setLayout(new BorderLayout());

		// Text Area.  15 righe per 80 colonne.
		contenuto = pulisci(contenuto, "\r");

		tarea = new TextArea(contenuto, 15, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
		tarea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		tarea.addTextListener(this);
		add(tarea, BorderLayout.CENTER);

		// Pannello con i bottoni.
		Panel p = new Panel();
		p.setLayout(new FlowLayout());
		annulla.addActionListener(this);
		salva.addActionListener(this);
		p.add(annulla);
		p.add(salva);
		add(p, BorderLayout.SOUTH);
		Panel p2 = new Panel();
		p2.setLayout(new FlowLayout());
		cancella.addActionListener(this);
		copia.addActionListener(this);
		incolla.addActionListener(this);
		undo.addActionListener(this);
		redo.addActionListener(this);
		p2.add(cancella);
		p2.add(copia);
		p2.add(incolla);
		p2.add(undo);
		p2.add(redo);
		add(p2, BorderLayout.NORTH);
	}

	// Uso questo costruttore per la finestra di ce, eventualmente non modale.
	public Editor(Frame parent, int maxlength, String titolo, String contenuto, boolean asy) {
		// se 'asy' vuol dire che il chiamante non si blocca:
		// la finestra non e' modale.
		super(parent, !asy);

		// Only when asy is set do Annulla and Salva call notify, which wakes a thread waiting on
		// this editor.
		this.asy = asy;

		maxc = maxlength;

		setSize(640, 320);
		setTitle(titolo);
		setLayout(new BorderLayout());

		// Text Area.  15 righe per 80 colonne.
		contenuto = pulisci(contenuto, "\r");

		tarea = new TextArea(contenuto, 15, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
		tarea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		tarea.addTextListener(this);
		add(tarea, BorderLayout.CENTER);

		// Pannello con i bottoni.
		Panel p = new Panel();
		p.setLayout(new FlowLayout());
		annulla.addActionListener(this);
		salva.addActionListener(this);
		copia.addActionListener(this);
		incolla.addActionListener(this);
		undo.addActionListener(this);
		redo.addActionListener(this);
		p.add(annulla);
		p.add(salva);
		p.add(copia);
		p.add(incolla);
		p.add(undo);
		p.add(redo);
		add(p, BorderLayout.SOUTH);
		Panel p2 = new Panel();
		p2.setLayout(new FlowLayout());
		cancella.addActionListener(this);
		p2.add(cancella);
		add(p2, BorderLayout.NORTH);
	}

	// Uso questo costruttore per la finestra di ce con memoria.
	public Editor(Frame parent) {

		super(parent, false);	// non-modal dialog with memory.

		setSize(640, 320);
		setTitle("La Memoria");
		setLayout(new BorderLayout());

		// Text Area.  15 righe per 80 colonne.
		String contenuto = "";
		try {
			// A missing or unreadable file is ignored and the window opens empty. The path is
			// relative to the working directory, and the bytes use the platform default charset,
			// the same one writeFile writes with.
			contenuto = new String(readFile("memoria"));
		} catch (IOException ex) { }
		contenuto = pulisci(contenuto, "\r");

		tarea = new TextArea(contenuto, 15, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
		tarea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		tarea.addTextListener(this);
		add(tarea, BorderLayout.CENTER);

		// Pannello con i bottoni.
		Panel p = new Panel();
		p.setLayout(new FlowLayout());
		annulla.addActionListener(this);
		salva.addActionListener(this);
		p.add(annulla);
		p.add(salva);
		add(p, BorderLayout.SOUTH);
		Panel p2 = new Panel();
		p2.setLayout(new FlowLayout());
		cancella.addActionListener(this);
		copia.addActionListener(this);
		incolla.addActionListener(this);
		undo.addActionListener(this);
		redo.addActionListener(this);
		p2.add(cancella);
		p2.add(copia);
		p2.add(incolla);
		p2.add(undo);
		p2.add(redo);
		add(p2, BorderLayout.NORTH);

		// Set once the text area exists. It lifts the length cap and makes Salva write the file.
		memoria = true;

		// Closing only hides the window, so the same dialog and its text can be shown again.
		addWindowListener(
			new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
	}

	public void actionPerformed(ActionEvent ae) {

		// Undo and redo act only while history is true. A null state means there is nothing
		// further to restore.
		if (ae.getSource().equals(undo) && history) {
			TextStatus s = th.back();
			if (s!=null) {
				tarea.setText(s.getText());
				tarea.setCaretPosition(s.getCaretPos());
				tarea.requestFocusInWindow();
			}
		} else if (ae.getSource().equals(redo) && history) {
			TextStatus s = th.forward();
			if (s!=null) {
				tarea.setText(s.getText());
				tarea.setCaretPosition(s.getCaretPos());
				tarea.requestFocusInWindow();
			}
		} else if (ae.getSource().equals(annulla)) {
			// Status is set before notify so the woken thread reads CANCELED rather than BOH.
			status = CANCELED;
			// se il chiamante e' in wait sull'editor,
			// mando una notify per sbloccarlo.
			synchronized (this) {
				// notify must be called while holding this editor's monitor, or it throws
				// IllegalMonitorStateException.
				if (asy) notify();
			}
			setVisible(false);
		} else if (ae.getSource().equals(salva)) {
			// Set before notify so the woken thread reads SAVED. A failed write is only logged,
			// and the dialog still closes as saved.
			status = SAVED;
			synchronized (this) {
				if (asy) notify();
			}
			if (memoria) {
				try {
					writeFile("memoria");
				} catch (IOException ex) {
					ErrLogger.logerror(ex);
				}
			}
			setVisible(false);
		} else if (ae.getSource().equals(cancella)) {
			tarea.setText("");
			tarea.requestFocusInWindow();
		} else if (ae.getSource().equals(copia)) {
			copiato = tarea.getSelectedText();
			tarea.requestFocusInWindow();
		} else if (ae.getSource().equals(incolla)) {
			// copiato stays null until Copia is pressed.
			if (copiato != null) {
				int i = tarea.getCaretPosition();
				String s = tarea.getText();
				// The copied text goes in at the caret, and the caret is put back at i, before the
				// pasted text.
				s = s .substring(0,i) +
					   copiato +
					   s .substring(i);
				tarea.setText(s);
				tarea.setCaretPosition(i);
				tarea.requestFocusInWindow();
			}
		}

	}

	// Toglie i caratteri inutili da una stringa.
	private String pulisci(String s, String cosa) {
		String ret = "";
		// StringTokenizer drops every char listed in cosa, so all of them are removed: "a\r\nb"
		// with "\r" gives "a\nb". Empty input gives "".
		StringTokenizer st = new StringTokenizer(s, cosa);
		while (st.hasMoreTokens()) {
			ret += st.nextToken();
		}
		return ret;
	}

	// la nuova versione del wrap: righe di al piu' n caratteri, prefissate da "##ce".
	private String nwrap(String s, int n) {
		// Each output line starts with "##ce" and ends with "\n". With n=10, "hello world foo\n"
		// gives "##cehello\n##ceworld foo\n": the newline is at 15, past n, so the text is split
		// at the last space at or before index 10.
		String risultato = "";
		String temp = pulisci(s, "\r");
		while(!temp.equals("")) {
			int poca = temp.indexOf("\n");
			// caso 1: il "\n" e' entro n caratteri -> prendo la riga intera
			if((poca<=n)&&(poca>0)) {
				String riga = temp.substring(0,poca+1);
				risultato += "##ce" + riga;
				temp = temp.substring(poca+1);
			}
			// caso 2: la riga inizia con "\n".
			else if(poca==0) {
				risultato +="##ce\n";
				temp = temp.substring(1);
			}
			// caso 3: non ci sono "\n" -> cerco un " "
			else if(poca==-1) {
				// Break at the last space at or before index n, or right at n when there is none.
				// The rest is trimmed of leading and trailing blanks.
				while (temp.length()>n) {
					int poco = temp.lastIndexOf(" ",n);
					// caso 3a: nessuno " " entro n caratteri
					if (poco==-1) poco=n;
					String riga = temp.substring(0,poco);
					risultato+="##ce" + riga + "\n";
					temp = temp.substring(poco).trim();
				}
				// quel che resta, piu' corto di n.
				if (!temp.equals("")) {
				  risultato+="##ce" + temp + "\n";
				}
				temp="";
			}
			// caso 4: ho trovato un "\n" ma e' oltre n.
			else if(poca>n) {
				String temp2 = temp.substring(0,poca);
				while (temp2.length()>n) {
					int poco = temp2.lastIndexOf(" ",n);
					// caso 4a: nessuno " " entro n caratteri
					if (poco==-1) poco=n;
					String riga = temp2.substring(0,poco);
					risultato+="##ce" + riga + "\n";
					temp2 = temp2.substring(poco).trim();
				}
				if (!temp2.equals("")) {
					risultato+="##ce" + temp2 + "\n";
				}
				// Skip past the newline that ended this over-long line.
				temp = temp.substring(poca+1);
			}
		}
		return risultato;
	}

	/**
	 * Joins lines and carries any overflow beyond 80 chars to the front of the next line. What is
	 * left over is then broken at spaces into further "##ce" lines.
	 */
	private String wrap(String formattata, int maxlen) {
		Vector temp = new Vector();
		String av = "", actual = "";

		// prima cerco di riempire le righe basandomi sui \n
		StringTokenizer st = new StringTokenizer(formattata, "\r\n");
		while (st.hasMoreTokens()) {
			av = (actual + " " + st.nextToken()).trim();
			actual = "";

			while (av.length() > 80) {
			  int space = av.lastIndexOf(" ");
			  if (space == -1) {
				actual = (av.substring(80) + " " + actual).trim();
				av     = av.substring(0, 80);
			  } else {
				actual = (av.substring(space + 1) + " " + actual).trim();
				av     = av.substring(0, space).trim();
			  }
			}
			temp.addElement("##ce" + av);
		}
		av = actual.trim();
		// poi spezzo quanto e' avanzato
		actual = "";
		while (!av.equals("")) {
			while (av.length() > 80) {
			  int space = av.lastIndexOf(" ");
			  if (space == -1) {
				actual = (av.substring(80) + " " + actual).trim();
				av     = av.substring(0, 80);
			  } else {
				actual = (av.substring(space + 1) + " " + actual).trim();
				av     = av.substring(0, space).trim();
			  }
			}
			temp.addElement("##ce" + av);
			av = actual;
			actual = "";
		}
		String Final = "";
		for (int i = 0; i < temp.size(); i++) {
			Final += ((String)temp.elementAt(i)) + "\n";
		}

		return Final;
	}

	// Lettura del testo da parte del chiamante.
	public String getContent() {
		// Always wraps at 80 chars, whatever maxc is. EditorThread sends each resulting line as a
		// separate command.
		return nwrap(tarea.getText(), 80);
	}

	// Status corrente: SAVED, CANCELED oppure BOH.
	public int getStatus() {
		return status;
	}
	// Tieni sotto controllo solo i cambiamenti di valore.
	public void textValueChanged(TextEvent e) {
		String testo = tarea.getText();

		// tronca il testo troppo lungo.
		if (!memoria && testo.length() > maxc) {
			int i = tarea.getCaretPosition();
			testo = testo.substring(0, maxc);
			tarea.setText(testo);
			tarea.setCaretPosition(i);
			tarea.requestFocus();

		}

		if (history) {
			// Recorded after any truncation, so undo never restores text longer than the cap.
			TextStatus s = new TextStatus(tarea.getText(),tarea.getCaretPosition());
			th.newChange(s);
		}

	}

	// Per la memoria.

	private byte[] readFile(String n) throws IOException {
		File f=new File(n);
		long l=f.length();
		byte[] b=new byte[(int)l];
		FileInputStream fi=new FileInputStream(n);
		try {
			fi.read(b);
		} finally {
			fi.close();
		}
		return b;
	}

	private void writeFile(String nomef) throws IOException {
		FileOutputStream fos = new FileOutputStream(nomef);

		try {
			fos.write(tarea.getText().getBytes());
		} finally {
			fos.close();
		}
	}
}
