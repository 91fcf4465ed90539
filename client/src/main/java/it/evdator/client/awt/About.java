/*
 * Builds a non-modal, fixed-size about dialog with a read-only text area of credits and an OK
 * button beneath it. Both the button and the window's close box only hide the dialog, so the same
 * instance can be shown again.
 */
package it.evdator.client.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class About extends Dialog implements ActionListener {

    private Button OK;
    private TextArea ta;
    
    public void actionPerformed(ActionEvent e) {
        setVisible(false);
    }
    
    public About(Frame parent) {
        // false makes the dialog non-modal, so the parent window stays usable while it is open.
        super(parent, false);
        
        setResizable(false);
        setTitle("The Gate - About");
        setSize(600, 350);
        setLayout(new BorderLayout());
        setBackground(new Color(200, 200, 200));
        setForeground(Color.black);
        
        OK = new Button("OK");
        OK.addActionListener(this);
        
        Panel p = new Panel();
        p.setLayout(new FlowLayout());
        p.add(OK);
        add(p, "South");
        
        // Vertical scrollbar only, so long lines wrap instead of scrolling sideways.
        ta = new TextArea("", 10, 10, TextArea.SCROLLBARS_VERTICAL_ONLY);
        ta.setBounds(10, 30, 580, 280);
        ta.setEditable(false);
        ta.setFont(new Font("SansSerif", Font.BOLD, 16));
        
        ta.append("The Gate - http://www.game-site.example\n\n");
        ta.append("Per sapere chi lavora e chi ha lavorato a questo gioco, visita la pagina web\n" +
        		  "http://www.game-site.example/lo-staff\n");
        add(ta, "Center");

        // Without this listener the close box would do nothing, since an AWT Dialog does not hide
        // itself on close by default.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                setVisible(false);
            }
        } );
    }
    
}
