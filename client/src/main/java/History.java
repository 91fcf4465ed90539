/*
 * Shows the log history kept by LogManager in a read-only text area, in a dialog that does not
 * block its owner. The text is read once when the dialog is built and read again each time
 * Aggiorna is pressed, while Chiudi and the close box only hide the dialog.
 */
import it.evdator.client.LogManager;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

public class History extends Dialog implements ActionListener {

	TheGate	tg;
	TextArea storia;

	public void actionPerformed(ActionEvent e) {
		// Apart from Chiudi, the only button is Aggiorna, so every other action reloads the
		// history.
		if (e.getActionCommand().equalsIgnoreCase("chiudi")) setVisible(false);
		else update();
	}

	public void update() {
		storia.setText(LogManager.getInstance().getHistory());		
	}

	History(TheGate parent) {
		super(parent, false);

		tg = parent;

		setTitle("Storia");

		int width = 500;
		int height = 300;

		// The size option is split on spaces and commas: "640,480" gives 640 by 480. Any other
		// token count keeps 500 by 300, and if only the height fails to parse, the new width is
		// kept with a height of 300.
		StringTokenizer st = new StringTokenizer(tg.getOptions().getStoriadim(), " ,");
		if (st.countTokens() == 2) {
			try {
				width = Integer.parseInt(st.nextToken());
				height = Integer.parseInt(st.nextToken());
			} catch (Exception e) {}
		}

		setSize(width, height);
		setLayout(new BorderLayout());

		storia = new TextArea(LogManager.getInstance().getHistory(),13,40);
		storia.setEditable(false);

		storia.setFont(new Font(tg.getOptions().getFixedf(), Font.PLAIN, 12));
		Panel bot = new Panel();
		bot.setLayout(new FlowLayout());
		Button b = new Button("Chiudi");
		b.addActionListener(this);
		Button r = new Button("Aggiorna");
		r.addActionListener(this);
		bot.add(b);
		bot.add(r);

		add("South", bot);
		add("Center", storia);

		addWindowListener(
			new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					setVisible(false);
				}
			}
		);
	}
}
