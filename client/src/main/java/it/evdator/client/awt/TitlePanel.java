/*
 * Panel drawn as a titled group box. A raised 3D border starts 10 pixels below the top inset, and
 * a background strip erases the border under the title. A title 80 pixels wide gets a 90-pixel
 * strip, with its text inset 5 pixels into the strip.
 */
package it.evdator.client.awt;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

public class TitlePanel extends Panel {

    private String title;

    public TitlePanel(String title) {
        super();
        this.title = title;
    }
    
    public void paint(Graphics g) {
        super.paint(g);
        Insets in = getInsets();
        g.setColor(getForeground());
        g.draw3DRect(in.left, in.top + 10, getWidth() - in.right - in.left - 2, getHeight() - in.bottom - in.top - 15, true);
        int strLen = g.getFontMetrics().stringWidth(title) + 10;
        int strHei = g.getFontMetrics().getHeight();
        g.setColor(getBackground());
        g.fillRect(in.left + 10, in.top, strLen, strHei);
        g.setColor(getForeground());
        g.drawString(title, in.left + 15, in.top + strHei);
    }
}
