/*
 * Shows a small non-modal dialog saying a search found nothing, with one close button. Closing it
 * by the button or by the window frame only hides it and gives focus back to the SearchString it
 * was built with, so the same dialog can be shown again.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class NoFound	extends Dialog
	implements ActionListener
{
	public Button chiudi;
        SearchString ss;

	public NoFound(Frame parent, SearchString ss)
	{
		super(parent, false);
		setSize(180, 130);
		setTitle("Messaggio");
                this.ss = ss;

		TextArea testo = new TextArea("Argomento non trovato", 2, 20, TextArea.SCROLLBARS_NONE);
		testo.setEditable(false);
                // Focus that reaches the read-only text is passed to the close button, so keyboard
                // use acts on the button.
                testo.addFocusListener(new FocusAdapter()
                    {
                        public void focusGained(FocusEvent e)
                        {
                            chiudi.requestFocusInWindow ();
                        }
                    });
		setLayout(new BorderLayout());
		add("Center", testo);

		chiudi = new Button("Chiudi");
		chiudi.addActionListener(this);
		Panel bottoni = new Panel();
		bottoni.setLayout(new FlowLayout());
		bottoni.add(chiudi);
		add("South", bottoni);

		this.addWindowListener(new WindowAdapter()
			{
				public void windowClosing( WindowEvent e )
				{
					setVisible( false );
                                        NoFound.this.ss.requestFocus ();
				}
			});
	}

	public void actionPerformed( ActionEvent e )
	{
		setVisible( false );
                ss.requestFocus ();
	}
}
