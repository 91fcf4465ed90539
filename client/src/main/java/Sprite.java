/*
 * Holds a named rectangle on screen with an image key, a flag string, an optional command, an
 * animating flag and a vincolo made of a type constant and two points. The flag string enables
 * dragging with "d" and clicking with "c". Center and vincolo positions are derived from the
 * rectangle's current size, so they follow any later setSize or setBounds.
 */
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class Sprite {
    public final static int NESSUNO = 0;
    public final static int RETTA = 1;
    public final static int DIAGONALE = 2;
    public final static int QUADRATO = 3;
    public final static int CERCHIO = 4;

    private String name;
    private String img;
    private String flag = "";
    private Rectangle where;
    private int rx = -1, ry = -1;
    private String cmd;
    private boolean animating = false;

    private Point v1, v2;
    private int vincolo = NESSUNO;

    /**
     * flag replaces the "" default, so it must be non-null or dragEnable and clickEnable fail.
     */
    public Sprite(String name, String img, String flag, int x, int y, int w, int h) {
	this.img = img;
	this.name = name;
	this.flag = flag;
	where = new Rectangle(x, y, w, h);
    }

    public Sprite(String name, String img, String flag, int x, int y, int w, int h, String cmd) {
        this(name, img, flag, x, y, w, h);
        this.cmd = cmd;
    }

    /**
     * Rectangle.getBounds returns a new rectangle, so changing it does not move the sprite.
     */
    public Rectangle getBounds() {
	return where.getBounds();
    }

    public void setBounds(int x, int y, int w, int h) {
	where.setBounds(x, y, w, h);
    }

    public Point getLocation() {
	return where.getLocation();
    }

    public void setLocation(int x, int y) {
	where.setLocation(x, y);
    }

    public Dimension getSize() {
	return where.getSize();
    }

    public void setSize(int width, int height) {
	where.setSize(width, height);
    }

    public String getImage() {
        return img;
    }
	
    public void setImage(String img) {
	this.img = img;
    }
	
    public boolean contains(int x, int y) {
	return where.contains(x, y);
    }

    public String getName() {
        return name;
    }

    /**
     * The letter may appear anywhere in flag: for "cd" both this and clickEnable return true.
     */
    public boolean dragEnable() {
	return flag.indexOf("d") != -1;
    }

    public boolean clickEnable() {
	return flag.indexOf("c") != -1;
    }

    /**
     * Gives the center the sprite would have if its top-left were at (x, y), using integer halves:
     * a 30x21 sprite at (10, 10) gives (25, 20).
     */
    public Point getCenter(int x, int y) {
	return new Point (x + where.getSize().width/2, y + where.getSize().height/2);
    }

    public Point getCenter() {
	return getCenter(where.getLocation().x, where.getLocation().y);
    }

    public String getCommand() {
        return cmd;
    }

    public void setAnimating(boolean a) {
	animating = a;
    }

    public boolean getAnimating() {
	return animating;
    }

    public void setVincolo(int tipo, Point p1, Point p2) {
	vincolo = tipo;
	v1 = p1;
	v2 = p2;
    }

    public int getTipoVincolo() {
	return vincolo;
    }

    /**
     * Needs setVincolo to have set both points first. Each point is shifted up and left by half
     * the current size, turning a center into a top-left location: a 20x10 sprite with v1 (100,
     * 50) gives (90, 45).
     */
    public Point[] getVincolo() {
    Point[] r = new Point[2];
    r[0] = new Point(
        v1.x - getSize().width / 2,
        v1.y - getSize().height / 2
    );
    r[1] = new Point(
        v2.x - getSize().width / 2,
        v2.y - getSize().height / 2
    );
	return r;
    }
}
