/*
 * Draws one of two images depending on whether the mouse is held down on the component. On release
 * after a press, it sends a MudEvent carrying act and pa to every registered MudListener.
 */
import it.evdator.client.awt.ImageHandler;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

public class VisualButton extends VisualComponent implements MouseListener {
    Vector<MudListener> mListeners = new Vector<MudListener>();
    boolean pressed = false;
    Image uno, due;
    String act, pa;

    public VisualButton(int x, int y, int w, int h, String u, String d, String act, String pa, boolean addThis) {
	setBounds(x, y, w, h);
	uno = ImageHandler.getInstance().getImage(u);
	// Either image may be null; paint then falls back to the other one or draws nothing.
	due = ImageHandler.getInstance().getImage(d);
	this.act = act;
	this.pa = pa;

	addMouseListener(this);
    }

    public void paint(Graphics g) {
	if (pressed && due != null)
	    g.drawImage(due, 0, 0, this);
	else if (uno != null)
	    g.drawImage(uno, 0, 0, this);
    }

    /**
     * Calling paint directly skips AWT's default clearing of the background before each repaint.
     */
    public void update(Graphics g) {
	paint(g);
    }

    public void mousePressed(MouseEvent me) {
	pressed = true;
	repaint();
    }

    public void mouseReleased(MouseEvent me) {
	if (pressed) {
	    // sparo il bang
	    broadcast(new MudEvent(this, act, pa));
	    pressed = false;
	    repaint();
	}
    }

    public void mouseEntered(MouseEvent me) {
    }

    /**
     * Clearing pressed here means a press dragged outside and released there sends no event.
     */
    public void mouseExited(MouseEvent me) {
	pressed = false;
	repaint();
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void mouseMoved(MouseEvent me) {
    }

    public void mouseDragged(MouseEvent me) {
    }

    public void addMudListener(MudListener dl) {
	mListeners.addElement(dl);
    }

    public void removeMudListener(MudListener dl) {
	mListeners.removeElement(dl);
    }

    /**
     * Listeners run synchronously on the calling thread, in the order they were added.
     */
    private void broadcast(MudEvent me) {
        // broadcast al popolo
        Enumeration e = mListeners.elements();
        while (e.hasMoreElements())
            ((MudListener)e.nextElement()).mudEvent(me);
    }
}
