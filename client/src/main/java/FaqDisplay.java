/*
 * Shows a block of frequently asked questions, passed in as text, in a read-only dialog that does
 * not block its owner, with a Cerca button for searching it. The Cerca button opens a SearchString
 * dialog, which is given this dialog and calls lookFor to run a search. Each search is
 * case-insensitive, starts from the caret, wraps to the top once, and opens NoFound when nothing
 * matches. Esci and the window's close box hide both the dialog and its search box.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class FaqDisplay extends Dialog implements ActionListener{

	// Componenti.
	private TextArea	ta;
	private Button		find, exit;
	private String		faq;
	private TheGate		par;
	public	String		tos;
	public  SearchString ss;
	

	public FaqDisplay(String faq, TheGate padre) {
		super(padre, "Domande Frequenti e Risposte", false);
		
		// Non occorre memorizzare le dimensioni.
		setSize(400, 300);
		
		this.faq = faq;
		par = padre;
		
		ta = new TextArea(faq, 20, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
		Font f = new Font(padre.getOptions().getFixedf(), Font.PLAIN, padre.getOptions().getFaqdim());
		ta.setFont(f);
		ta.setEditable(false);
		ta.setForeground(Color.black);
		
		setLayout(new BorderLayout());
		
		add("Center", ta);
		
		find = new Button("Cerca");
		find.addActionListener(this);
		exit = new Button("Esci");
		exit.addActionListener(this);
		Panel pb = new Panel();
		pb.setLayout(new FlowLayout());
		pb.add(find);
		pb.add(exit);
		add("South", pb);
		
		addWindowListener(
			new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					if (ss != null) ss.setVisible(false);
					setVisible(false);
				}
			}
		);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(find)) {
			// The search box is built on the first click only and then kept, so later clicks show
			// the same SearchString again.
			if (ss == null) ss = new SearchString(this, par);
			ss.setVisible(true);
		} if (e.getSource().equals(exit)) {
			if (ss != null) ss.setVisible(false);
			setVisible(false);
		}
	}
	
	private int indexOfIgnoreCase(String s, String sub, int ipos) {
		int slen = s.length();
		int sublen = sub.length();
		// Tries each start offset from ipos up to the last one where sub still fits; for s "Ciao",
		// sub "IA" and ipos 0 it returns 1, and an ipos past that limit returns -1 without
		// looping.
		for (int i = ipos; i <= (slen - sublen); i++) {
			if (s.regionMatches(true, i, sub, 0, sublen)) {
				return i;
			}
		}
		return -1;
	}
	
	public void lookFor(String s) {
		// The caret stands at the end of the current match, so a repeated search moves beyond it
		// and still finds a match that follows right after.
		int pos = ta.getCaretPosition();
		int temp = indexOfIgnoreCase(faq, s, pos);
		if (temp != -1) {
			requestFocusInWindow();
			ta.setCaretPosition(temp + s.length());
			ta.select(temp, temp + s.length());
			ss.requestFocus();
		} else {
			// ricomincia la ricerca dall'inizio.
			if (pos != 0) {
				temp = indexOfIgnoreCase(faq, s, 0);
				if (temp != -1) {
					requestFocusInWindow();
					ta.setCaretPosition(temp + s.length());
					ta.select(temp, temp + s.length());
					ss.requestFocus();
				} else {
					new NoFound(par, ss).setVisible(true);
				}
			} else {
				new NoFound(par, ss).setVisible(true);
			}
		}
	}
}
