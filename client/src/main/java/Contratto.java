/*
 * Shows a modal usage-agreement dialog over TheGate, with the terms in a read-only scrolling area
 * and refuse/accept buttons. Accepting sets gm.contratto to true and disposes the dialog. Refusing
 * exits the whole JVM with status -10.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Contratto extends Dialog implements ActionListener {
	
	public Button nona= new Button("Non Accetto");
	public Button acce= new Button("Accetto");
	public String msg="Contratto di Utilizzo (autore Paolo Bianchi - paolo@author.example)\n\n\n"+
	"- L'autore non si assume nessuna responsabilita' per malfunzionamenti del software o eventuali danni provocati dall'utilizzo dello stesso.\n\n" +
	"- Il client puo' essere utilizzato esclusivamente per il MUD The Gate (http://www.mudserver.example).\n\n" +
	" - Non e' concesso decompilare o riutilizzare parte del software, in nessun caso, a meno di accordo esplicito con l'autore.\n\n" +
	"- I file di log prodotti dal software sono intesi per uso personale, qualsiasi altro utilizzo (non esplicitamente accordato) non e' ammesso.\n\n"+
	"- Il client deve essere utilizzato esclusivamente solo per attivita' no-profit.\n"; 
	private TheGate gm;
	
	Contratto(TheGate gm) {
		// Modal, so a caller's setVisible(true) blocks until a button closes the dialog.
		super(gm,true);
		this.gm=gm;
		// Cleared first so the flag reads false unless the user accepts.
		gm.contratto=false;
		setSize(400,400);
		setLayout(new BorderLayout());
		setTitle("Contratto di Utilizzo");
		
		TextArea text=new TextArea(msg,10,10,TextArea.SCROLLBARS_VERTICAL_ONLY);
		text.setEditable(false);
		Panel pane2 = new Panel();
		pane2.setLayout(new BorderLayout());
		Panel pane3 = new Panel();
		pane3.setLayout(new FlowLayout());
		pane3.add(nona);
		Panel pane4 = new Panel();
		pane4.setLayout(new FlowLayout());
		pane4.add(acce);
		// Refuse sits on the left and accept on the right of the bottom strip.
		pane2.add("West", pane3);
		pane2.add("East", pane4);
		
		// Add the action listener
		nona.addActionListener(this);
		acce.addActionListener(this);
		
		//Aggiungo i componenti
		add("South",pane2);
		add("Center",text);
	}
	
	public void actionPerformed(ActionEvent e) {
		// Any source other than the refuse button counts as acceptance; of the two buttons
		// registered here, that is the accept button.
		if (e.getSource().equals(nona)) {
			gm.contratto=false;
			System.exit(-10);
		}
		else {
			gm.contratto=true;
			this.setVisible(false);
			this.dispose();
		}
	}
	
}
