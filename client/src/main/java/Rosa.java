/*
 * Draws a compass panel of six slots, four directions plus up and down, and turns mouse presses on
 * them into text commands for registered listeners. Each slot's state, 0 to 4 as listed below,
 * comes from outside through set, which repaints. paint overlays one image per state on the
 * background. mousePressed hit-tests the press against the same coordinates paint uses and, by
 * button and state, broadcasts one command string to every MudListener. Pressing up or down also
 * raises a pressed flag that paint shows until mouseReleased clears it.
 */
import it.evdator.client.awt.ImageHandler;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

// Rosa Delle Direzioni

public class Rosa extends Panel implements MouseListener
{
  /**
   * Fetched once per instance from the shared ImageHandler when the fields initialise; the
   * overlays ix, ipa, ip and ic are reused for every slot.
   */
  Image background=ImageHandler.getInstance().getImage("imgclient/rosa.jpg");
  Image ip=ImageHandler.getInstance().getImage("imgclient/Tasti/DirezPC.jpg");
  Image ix=ImageHandler.getInstance().getImage("imgclient/Tasti/DirezNO.jpg");
  Image ipa=ImageHandler.getInstance().getImage("imgclient/Tasti/DirezPA.jpg");
  Image ic=ImageHandler.getInstance().getImage("imgclient/Tasti/DirezPCH.jpg");
  Image alto=ImageHandler.getInstance().getImage("imgclient/Tasti/MapSUS.jpg");
  Image altop=ImageHandler.getInstance().getImage("imgclient/Tasti/MapSUA.jpg");
  Image altono=ImageHandler.getInstance().getImage("imgclient/Tasti/SuNo.jpg");
  Image basso=ImageHandler.getInstance().getImage("imgclient/Tasti/MapGIUS.jpg");
  Image bassop=ImageHandler.getInstance().getImage("imgclient/Tasti/MapGIUA.jpg");
  Image bassono=ImageHandler.getInstance().getImage("imgclient/Tasti/GiuNo.jpg");

  // Passo agli oggetti Immagini le coordinate di tutte le figure
  int x1=50,y1=10,w1=30,h1=30;
  /**
   * Slot 1 is north, 2 east, 3 south, 4 west, 5 up and 6 down, matching how paint and mousePressed
   * pair them with n, e, s, o, a and b. Direction overlays are drawn at natural size from x and y,
   * so w and h only shape the click rectangles and the scaled up/down images. No two rectangles
   * overlap (slot 5 covers y 10 to 54, slot 6 starts at 55), so a press matches at most one slot.
   */
  int x2=88,y2=47,w2=30,h2=22;
  int x3=50,y3=84,w3=30,h3=30;
  int x4=12,y4=45,w4=30,h4=30;
  int x5=133,y5=10,w5=45,h5=45;
  int x6=133,y6=55,w6=45,h6=45;

  // Vector dei listener
  Vector<MudListener> mListeners = new Vector<MudListener>();

  // Stato delle direzioni

  /*
  SE IL VALORE E' 0 ESSE NON SONO DISPONIBILI
  SE IL VALORE E' 1 ESSE SONO APERTE
  SE IL VALORE E' 2 ESSE SONO CHIUDIBILI
  SE IL VALORE E' 3 ESSE SONO APRIBILI
  SE IL VALORE E' 4 ESSE SONO SBLOCCABILI
  */

  int n=1,s=1,e=1,o=1,a=1,b=1;
  /**
   * u and d are 1 while a move press on the up or down slot is held and 0 otherwise; paint draws
   * the pressed image for them.
   */
  int red,u,d;

  /**
   * Draw order matters: background, then the plain up and down images, then each slot's state
   * overlay, and last the pressed images so they cover any overlay. State 1 adds no overlay.
   */
  public void paint (Graphics g)
  {
    g.drawImage(background, 0, 0 , this);
    g.drawImage(alto,x5,y5,w5,h5,this);
    g.drawImage(basso,x6,y6,w6,h6,this);

    if (n==0) g.drawImage(ix,x1,y1,this);
    if (n==2) g.drawImage(ipa,x1,y1,this);
    if (n==3) g.drawImage(ip,x1,y1,this);
    if (n==4) g.drawImage(ic,x1,y1,this);

    if (e==0) g.drawImage(ix,x2,y2,this);
    if (e==2) g.drawImage(ipa,x2,y2,this);
    if (e==3) g.drawImage(ip,x2,y2,this);
    if (e==4) g.drawImage(ic,x2,y2,this);

    if (s==0) g.drawImage(ix,x3,y3,this);
    if (s==2) g.drawImage(ipa,x3,y3,this);
    if (s==3) g.drawImage(ip,x3,y3,this);
    if (s==4) g.drawImage(ic,x3,y3,this);

    if (o==0) g.drawImage(ix,x4,y4,this);
    if (o==2) g.drawImage(ipa,x4,y4,this);
    if (o==3) g.drawImage(ip,x4,y4,this);
    if (o==4) g.drawImage(ic,x4,y4,this);

    // Only state 0 on up or down is scaled to the 45x45 slot; states 2 to 4 use the natural-size
    // direction overlays.
    if (a==0) g.drawImage(altono,x5,y5,w5,h5,this);
    if (a==2) g.drawImage(ipa,x5,y5,this);
    if (a==3) g.drawImage(ip,x5,y5,this);
    if (a==4) g.drawImage(ic,x5,y5,this);

    if (b==0) g.drawImage(bassono,x6,y6,w6,h6,this);
    if (b==2) g.drawImage(ipa,x6,y6,this);
    if (b==3) g.drawImage(ip,x6,y6,this);
    if (b==4) g.drawImage(ic,x6,y6,this);

    // GESTIONE SU e GIU premuti

    if (d==1) g.drawImage(bassop,x6,y6,w6,h6,this);

    if (u==1) g.drawImage(altop,x5,y5,w5,h5,this);

  }

  // funzione per settare le direzioni

  public void set(int rn,int re,int rs,int ro,int ra,int rb)
  {

    // Argument order is north, east, south, west, up, down, which differs from the field
    // declaration order n, s, e, o.
    n=rn;e=re;s=rs;o=ro;a=ra;b=rb;
    repaint();

  }

  // funzione update per evitare il flickering

  public void update(Graphics g)
  {
    // Calls paint directly, skipping the default clear of the panel before painting.
    paint(g);
  }

  // funzione mouse premuto

  public void mousePressed(MouseEvent evt)
  {

    // Rectangles are rebuilt on each press from the slot fields, so changing a coordinate moves
    // the hit area with the drawing. Rectangle.contains includes the left and top edges only: for
    // north, a press at (60, 20) hits but one at (80, 20) does not.
    Point p=new Point();
    p.x=evt.getX();
    p.y=evt.getY();

    // Compared with ==, not as a bit test: 16 is the left-button mask and 4 the right-button mask,
    // so a press with an extra modifier, such as Shift making left 17, sends nothing.
    int flags = evt.getModifiers();

    // Stabilisco i Rettangoli

    Rectangle r1 = new Rectangle(x1,y1,w1,h1);
    Rectangle r2 = new Rectangle(x2,y2,w2,h2);
    Rectangle r3 = new Rectangle(x3,y3,w3,h3);
    Rectangle r4 = new Rectangle(x4,y4,w4,h4);
    Rectangle r5 = new Rectangle(x5,y5,w5,h5);
    Rectangle r6 = new Rectangle(x6,y6,w6,h6);

    // Controllo se il rettangolo contiene il punto r1

    if (r1.contains(p))
    {
      if (flags == 16)
      {
        // Open (1) and closable (2) both send the bare direction on a left press; openable (3)
        // sends apri, unlockable (4) sends sblocca, and unavailable (0) sends nothing. Every slot
        // below follows this table.
        if (n==1)
        {
          MudEvent me = new MudEvent(this,"comando","n");
          broadcast(me);
        }
        if (n==2)
        {
          MudEvent me = new MudEvent(this,"comando","n");
          broadcast(me);
        }
        if (n==3)
        {
          MudEvent me = new MudEvent(this,"comando","apri n");
          broadcast(me);
        }
        if (n==4)
        {
          MudEvent me = new MudEvent(this,"comando","sblocca n");
          broadcast(me);
        }
      }
      // A right press acts only on closable (2), sending chiudi, and openable (3), sending blocca;
      // for example n == 3 with a right press broadcasts "blocca n".
      if (flags == 4)
      {
        if (n==2)
        {
          MudEvent me = new MudEvent(this,"comando","chiudi n");
          broadcast(me);
        }
        if (n==3)
        {
          MudEvent me = new MudEvent(this,"comando","blocca n");
          broadcast(me);
        }
      }
    }

    // Controllo se il rettangolo contiene il punto r2

    if (r2.contains(p))
    {
      if (flags == 16)
      {
        if (e==1)
        {
          MudEvent me = new MudEvent(this,"comando","e");
          broadcast(me);
        }
        if (e==2)
        {
          MudEvent me = new MudEvent(this,"comando","e");
          broadcast(me);
        }
        if (e==3)
        {
          MudEvent me = new MudEvent(this,"comando","apri e");
          broadcast(me);
        }
        if (e==4)
        {
          MudEvent me = new MudEvent(this,"comando","sblocca e");
          broadcast(me);
        }
      }
      if (flags == 4)
      {
        if (e==2)
        {
          MudEvent me = new MudEvent(this,"comando","chiudi e");
          broadcast(me);
        }
        if (e==3)
        {
          MudEvent me = new MudEvent(this,"comando","blocca e");
          broadcast(me);
        }
      }
    }

    // Controllo se il rettangolo contiene il punto r3

    if (r3.contains(p))
    {
      if (flags == 16)
      {
        if (s==1)
        {
          MudEvent me = new MudEvent(this,"comando","s");
          broadcast(me);
        }
        if (s==2)
        {
          MudEvent me = new MudEvent(this,"comando","s");
          broadcast(me);
        }
        if (s==3)
        {
          MudEvent me = new MudEvent(this,"comando","apri s");
          broadcast(me);
        }
        if (s==4)
        {
          MudEvent me = new MudEvent(this,"comando","sblocca s");
          broadcast(me);
        }
      }
      if (flags == 4)
      {
        if (s==2)
        {
          MudEvent me = new MudEvent(this,"comando","chiudi s");
          broadcast(me);
        }
        if (s==3)
        {
          MudEvent me = new MudEvent(this,"comando","blocca s");
          broadcast(me);
        }

      }
    }

    // Controllo se il rettangolo contiene il punto r4

    if (r4.contains(p))
    {
      if (flags == 16)
      {
        if (o==1)
        {
          MudEvent me = new MudEvent(this,"comando","o");
          broadcast(me);
        }
        if (o==2)
        {
          MudEvent me = new MudEvent(this,"comando","o");
          broadcast(me);
        }
        if (o==3)
        {
          MudEvent me = new MudEvent(this,"comando","apri o");
          broadcast(me);
        }
        if (o==4)
        {
          MudEvent me = new MudEvent(this,"comando","sblocca o");
          broadcast(me);
        }
      }
      if (flags == 4)
      {
        if (o==2)
        {
          MudEvent me = new MudEvent(this,"comando","chiudi o");
          broadcast(me);
        }
        if (o== 3)
        {
          MudEvent me = new MudEvent(this,"comando","blocca o");
          broadcast(me);
        }
      }
    }

    // Controllo se il rettangolo contiene il punto r5

    if (r5.contains(p))
    {
      if (flags == 16)
      {
        if (a==1)
        {
          // The flag is raised and repainted before broadcasting, so the pressed image shows while
          // listeners handle the move; apri and sblocca on this slot leave u at 0.
          u=1;repaint();
          MudEvent me = new MudEvent(this,"comando","a");
          broadcast(me);
        }
        if (a==2)
        {
          u=1;repaint();
          MudEvent me = new MudEvent(this,"comando","a");
          broadcast(me);
        }
        if (a==3)
        {
          MudEvent me = new MudEvent(this,"comando","apri a");
          broadcast(me);
        }
        if (a==4)
        {
          MudEvent me = new MudEvent(this,"comando","sblocca a");
          broadcast(me);
        }
      }
      if (flags == 4)
      {
        if (a==2)
        {
          MudEvent me = new MudEvent(this,"comando","chiudi a");
          broadcast(me);
        }
        if (a==3)
        {
          MudEvent me = new MudEvent(this,"comando","blocca a");
          broadcast(me);
        }
      }
    }

    // Controllo se il rettangolo contiene il punto r6

    if (r6.contains(p))
    {
      if (flags == 16)
      {
        if (b==1)
        {
          d=1;repaint();
          MudEvent me = new MudEvent(this,"comando","b");
          broadcast(me);
        }
        if (b==2)
        {
          d=1;repaint();
          MudEvent me = new MudEvent(this,"comando","b");
          broadcast(me);
        }
        if (b==3)
        {
          MudEvent me = new MudEvent(this,"comando","apri b");
          broadcast(me);
        }
        if (b==4)
        {
          MudEvent me = new MudEvent(this,"comando","sblocca b");
          broadcast(me);
        }

      }
      if (flags == 4)
      {
        if (b==2)
        {
          MudEvent me = new MudEvent(this,"comando","chiudi b");
          broadcast(me);
        }
        if (b==3)
        {
          MudEvent me = new MudEvent(this,"comando","blocca b");
          broadcast(me);
        }
      }
    }
  }

  public void mouseEntered(MouseEvent e)
  {}

  public void mouseExited(MouseEvent e)
  {}

  public void mouseReleased(MouseEvent e)
  {
    // Clears both flags on any release, so the pressed image goes away once the button is let go.
    u=0;
    d=0;
    repaint();
  }

  public void mouseClicked(MouseEvent e)
  {}

  public void addMudListener(MudListener l)
  {
    // Vector keeps duplicates, so a listener added twice gets each event twice; removeElement
    // drops only the first copy.
    mListeners.addElement(l);
  }

  public void removeMudListener(MudListener l)
  {
    mListeners.removeElement(l);
  }

  private void broadcast(MudEvent e)
  {
    // Delivers the event synchronously to each listener in the order added, on the calling thread,
    // which for presses is the AWT event thread.
    Enumeration enume = mListeners.elements();
    while(enume.hasMoreElements())
      ((MudListener)enume.nextElement()).mudEvent(e);
  }

  Rosa()
  {
    // The panel listens to its own mouse events; without this no command is sent.
    addMouseListener(this);
  }
}
