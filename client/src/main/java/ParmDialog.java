/*
 * Collects one value per placeholder %1, %2, ... of a command template, one value for each Enter
 * pressed in the text field. It then substitutes the values, records the finished command in
 * TheGate's history buffer and runs it through handleCommand. Escape or closing the window only
 * hides the dialog, so nothing runs.
 */
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

public class ParmDialog extends Dialog implements ActionListener {
    Label parmindex;
    TextField tf;
    int parmnum,pind;
    Vector parms;
    String cmd;

    TheGate gm;

    public void actionPerformed(ActionEvent ae) {
        parms.addElement(ae.getActionCommand().trim());
        pind++;
        // Once pind passes parmnum every value is in parms and the command is built; with no
        // placeholders parmnum is 0, so the first Enter runs the template unchanged.
        if (pind>parmnum) {
            int ind = -1;
            for (int i=1; i<=parmnum; i++) {
                String s = (String)parms.elementAt(i-1);
                ind = -1;
                // Replaces every "%i" with the i-th value, moving past the inserted text so it is
                // not rescanned; e.g. "dai %1 a %2" with "spada" and "Ugo" gives "dai spada a
                // Ugo".
                while ((ind = cmd.indexOf("%"+i, ind))!=-1) {
                    cmd = cmd.substring(0,ind)+s+cmd.substring(ind+2);
                    ind += s.length();
                }
            }

            ind = -1;
            while ((ind = cmd.indexOf("\n"))!=-1)
                cmd = cmd.substring(0,ind)+" ; "+cmd.substring(ind+1);

            ind=-1;
            // Outside password mode, a new non-empty command is appended, or, with the buffer
            // full, the oldest entry is shifted out and the command takes the last slot; a command
            // already present is moved to the end instead. actual_buffer ends one past the last
            // entry.
            if (!gm.passwd && !cmd.equals("") && (gm.inbuf(cmd) < 0)) {
                if (gm.last_buffer < gm.buffer_dim) {
                    gm.buffer[gm.last_buffer] = cmd;
                    gm.actual_buffer = gm.last_buffer + 1;
                    gm.last_buffer++;
                } else {
                    for (int i = 0; i < gm.buffer_dim -1; i++)
                        gm.buffer[i] = gm.buffer[i+1];
                    gm.buffer[gm.buffer_dim - 1] = cmd;
                    gm.actual_buffer = gm.buffer_dim - 1 + 1;
                }
            } else if((ind=gm.inbuf(cmd))>=0) {
                for (int i = ind; i < gm.last_buffer -1; i++)
                    gm.buffer[i] = gm.buffer[i+1];
                gm.buffer[gm.last_buffer - 1] = cmd;
                gm.actual_buffer = gm.last_buffer - 1 + 1;
            }

            // Only text followed by a semicolon is sent, each piece trimmed; "a;b" sends "a"
            // alone.
            for (int start=0;cmd.indexOf(";",start)!=-1;start=cmd.indexOf(";",start)+1) {
                gm.handleCommand(cmd.substring(start,cmd.indexOf(";",start)).trim());
            }
            setVisible(false);
        } else {
            parmindex.setText("Parametro "+(pind));
            parmindex.repaint();
            tf.setText("");
        }
    }

    ParmDialog(String c, TheGate gmm, String mex) {
        super(gmm,false);
        this.gm = gmm;
        pind=1;
        parms = new Vector();
        setSize(240,100);
        setTitle(mex);
        cmd = c;
        parmnum=1;
        while (c.indexOf("%"+parmnum)!=-1) parmnum++;
        parmnum--;
        setLayout(new BorderLayout());
        parmindex = new Label("Parametro "+(pind));
        tf = new TextField("",20);
        tf.addActionListener(this);
        tf.addKeyListener(
                new KeyAdapter() {
                    @Override
					public void keyPressed(KeyEvent ke) {
                        if (ke.getKeyCode()==KeyEvent.VK_ESCAPE)
                            setVisible(false);
                    }
                }
        );
        Panel tp = new Panel();
        tp.setLayout(new FlowLayout());
        tp.add(tf);
        add("Center",tp);
        Panel parp = new Panel();
        parp.setLayout(new FlowLayout());
        parp.add(parmindex);
        add("North",parp);
        addWindowListener( new WindowAdapter() {
            @Override
			public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });
    }
}
