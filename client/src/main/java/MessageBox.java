import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JDialog;

/**
 * This class works like a simple-minded JOptionPane:<BR>
 * MessageBox is a modal dialog box displaying a simple (multi-line) message
 * directed at the TheGate user.
 * <P>The title of the dialog box, multi-line message and arbitrary number of
 * dialog buttons get specified as parameters to the warnDialog
 * static method.
 * <P>The return value indicates which dialog button was activated, the
 * count starts from 0 and proceeds from left to right; -1 means that the
 * box was closed without pressing a button.
 */
public class MessageBox extends JDialog implements ActionListener
{
	/**
	 * Index of the pressed button, counting from 0, or -1.
	 */
	int result;

	public MessageBox(Frame frame, String title, String message, String... buttons)
	{
		super( frame, true );
		commonConstructor( title, message, buttons );
	}

	public MessageBox(Dialog dialog, String title, String message, String... buttons)
	{
		super( dialog, true );
		commonConstructor( title, message, buttons );
	}

	private void commonConstructor(String title, String message, String... buttons)
	{
		// Set up the dialog itself
		setMinimumSize( new Dimension( 100, 50 ) );
		setTitle( title );
		setResizable( false );
		setLayout( new GridBagLayout() );
		GridBagConstraints cc = new GridBagConstraints();
		cc.insets = new Insets( 15, 20, 10, 20 );
		cc.gridwidth = GridBagConstraints.REMAINDER;

		// One label per message line, stacked vertically
		Panel messageView = new Panel();
		messageView.setLayout( new BoxLayout( messageView, BoxLayout.PAGE_AXIS ) );

		StringTokenizer st = new StringTokenizer( message, "\n" );
		while( st.hasMoreTokens() )
			messageView.add( new Label( st.nextToken() ) );

		this.add( messageView, cc );

		// Display the button(s)
		if( ( buttons == null) || (buttons.length == 0) )
		{
			buttons = new String[1];
			buttons[0] = "OK";
		}

		Panel buttonPanel = new Panel( new FlowLayout( FlowLayout.CENTER ) );
		for( int i=0 ; i<buttons.length ; i++ )
		{
			Button b = new Button( buttons[i] );
			// The button index is carried in the action command and parsed back in
			// actionPerformed.
			b.setActionCommand( "" + i );
			b.addActionListener( this );
			buttonPanel.add( b );
		}
		this.add( buttonPanel, cc );

		// Now make the box the right size
		this.pack();

		// Center it on the owner
		Point p = (this.getOwner()).getLocation();
		p.x += ((this.getOwner()).getWidth() - this.getWidth()) / 2;
		p.y += ((this.getOwner()).getHeight() - this.getHeight()) / 2;
		this.setLocation( p );
		
		// stays -1 if the box is closed without pressing a button
		result = -1;
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		// Falls back to 0 if the command is not a number.
		int iCommand = 0;
		String command = ae.getActionCommand();
		try
		{
			iCommand = Integer.parseInt( command );
		} catch(NumberFormatException nfe) {}
		result = iCommand;
		this.setVisible( false );
	}
	
	/**
	 * Shows a modal message box over the given window.
	 * @return the index of the button pressed (starting from 0, left to right),
	 * or -1 if no button was pressed or the parent is neither a Frame nor a Dialog
	 */
	
	static int warnDialog(Window parent, String title, String message, String... buttons)
	{
		MessageBox mb = null;
		if( parent instanceof Frame )
		{
			mb = new MessageBox((Frame)parent, title, message, buttons);
		}
		else if( parent instanceof Dialog )
		{
			mb = new MessageBox((Dialog)parent, title, message, buttons);
		}
		if( mb == null )
			return -1;
		// Blocks here because the dialog is modal, and returns once actionPerformed hides it.
		mb.setVisible( true );
		mb.dispose();
		return mb.result;
	}		
}
