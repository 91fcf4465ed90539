import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/** <p>A canvas-based text area.
 *  It manages several text sizes, alignments, active zones
 *  and images.
*/


public class TextArea2D extends Canvas implements MouseMotionListener,MouseListener{

    /** when true, a line feed at the start of a line advances
    by only 5/8 of the line height.
    */

    public boolean mezzalinea=true;

    private Hashtable<String, String> times=new Hashtable<String, String>();

    /** one byte of " ", with which we compare to clean the initial spaces.
*/

    public static final byte SPAZIO = " ".getBytes()[0];



    private TGFacade facade;
    private ActiveZone actualzone;

    private int mmx,mmy;

    private int tdimy;


/** ActiveZones drawn on the buffer.
*/

    public Vector<ActiveZone> aczones = new Vector<ActiveZone>();

    /** dimy is the height of the whole buffer, tdimy the visible height.
    While scrolling back, the part above lineascroll shows the buffer
    starting at startdraw, the part below shows the last lines.
    */

    public Color coldef=new Color(255,255,255);

    /** automatically repaints the screen with changes in the terminal. */

    public boolean autoRepaint=false;

    /** quante pagine di dimy dare come buffer oltre alle 2 minime.*/

    private int bufsize=3;
    private boolean changelinea=false;
    private int lastpx=-1,lastpy=-1,startdraw=-1,dragy=-1;
    private boolean frame=true;
    private Dimension pre;
    private int dimx,dimy,lineascroll=-1;
    private double scrollperc=.75;
    private Font font;
    private int h,maxd,maxa;
    private int posx,posy;
    private int extrax=6,extray=6;

    // for double-buffering

    private Image oof;
    private Graphics goo;


    /** metrics of the current font.
    */

    private FontMetrics fm;
    private boolean wrapping=true;
    private int imageWidth;
    private int imageHeight;


    /** right limit for the text while an image is drawn at the right side;
	-1 when there is none.
	@see TextArea2D#drawRightImage
    */

    private int tempMax=-1;

    /** remaining height for which tempMax applies.
    */

    private int tempLength;
    private int lastCenter;

    /** current mouse cursor type.
    */

    private int cursor=0;



    /** creates the area.
        @param pre size of the area
	@param font font used by default. */

    public TextArea2D(Dimension pre,Font font){
        this.pre=pre;
        this.font=font;

        dimx=this.pre.width;
        dimy=this.pre.height;

        setSize(dimx,dimy);
        addMouseMotionListener(this);
        addMouseListener(this);
    }


    /** must be called before setup().
    */

    public void setScrollSize(int bufsize){
        this.bufsize=bufsize;
    }



    /** initializes the double buffering and the font metrics.
	@see TextArea2D#setFont
	@see TextArea2D#append
    */

    public synchronized boolean setup(){
        if (fm!=null && oof!=null) return true;

        tdimy=dimy;
        // The buffer holds bufsize+2 visible heights. For example, a height of 400 with bufsize 3
        // gives a buffer 2000 high. tdimy keeps the visible height, and this block runs only once
        // because of the early return above.
        dimy*=(bufsize+2);

        // With the default 0.75, a visible height of 400 puts the split line at 300.
        lineascroll=(int)(scrollperc*tdimy);

        oof=createImage(dimx,dimy);
        goo=oof==null ? null : oof.getGraphics();
        if (oof==null || goo==null){
            return false;
        }
        goo.setColor(coldef);

        // The facade's font size is added to the requested size here and again in setFont. The
        // facade must therefore be set before setup runs.
        font=new Font(font.getName(),font.getStyle(),font.getSize()+facade.fontsize);

        goo.setFont(font);
        goo.setColor(getBackground());
        goo.fillRect(0,0,dimx,dimy);
        goo.setColor(getForeground());
        fm=goo.getFontMetrics(font);
        maxd=fm.getMaxDescent();
        maxa=fm.getMaxAscent();
        h=fm.getHeight();

        // Writing starts in the lowest visible band of the buffer, so older text can later be
        // scrolled up into the space above it.
        posx=extrax/2;posy=extray/2+h+dimy-tdimy;
        return fm!=null;
    }



    /** draws our double buffer.
	while scrolling back, the view is split at lineascroll.
	@see TextArea2D#setup
    */

    public void paint(Graphics g){
        if (oof==null) setup();

        // When not scrolling back, the view shows the tdimy-high band of the buffer that ends just
        // below the current line. For example, posy 1900, h 16 and tdimy 400 give dy 1516, so
        // buffer rows 1516 to 1916 are shown.
        if (startdraw<0|| bufsize ==0){
            if (posy+h<tdimy){
                synchronized(oof){
                    g.drawImage(oof,0,0,this);
                }
            }else{
                int dy=posy+h-tdimy;
                synchronized(oof){
                    g.drawImage(oof,0,0,dimx,tdimy,0,dy,dimx,dy+tdimy,this);
                }
            }
            return;
        }

        // Split view while scrolling back. Above lineascroll the buffer is shown from startdraw,
        // then comes a 4-pixel grey bar, and below it the latest lines are shown with the same
        // offset as the normal view.
        if ( bufsize !=0){
            Color c=g.getColor();
            g.setColor(Color.lightGray);
            int dy=posy+h-tdimy;
            synchronized(oof){
                g.drawImage(oof,0,0,dimx,lineascroll,0,startdraw,dimx, startdraw +lineascroll,this);
                g.fillRect(0,lineascroll,dimx,4);
                g.setColor(Color.gray);
                g.fillRect(1,lineascroll+1,dimx-2,2);
                g.drawImage(oof,0,lineascroll+4,dimx,tdimy,0,dy+lineascroll+4,dimx,dy+tdimy,this);
            }
            g.setColor(c);
        }

    }


    /** paints without clearing the background first.
    */

    public void update(Graphics g){
        paint(g);
    }


    /** cambia il colore per la scrittura.
	@param c nuovo colore per la scrittura.
    */

    public void setColor(Color c){
        goo.setColor(c);
    }


    /** graphic CRLF.
	@see TextArea2D#append
    */

    public void checkCrlf(){
        if (posx!=extrax/2) crlf();
    }

    public void crlf(){
        // At the start of a line, a line feed advances only 5/8 of h, so blank lines take less
        // space than text lines.
        if (mezzalinea && posx==extrax/2){
            posy+=h*5/8;
        }else{
            posx=extrax/2;posy+=h;
        }

        // This local h is the scroll step used on rollup. this.h stays the line height. For
        // example, level 4 with tdimy 400 scrolls by 133 pixels at once.
        int h = this.h;

        // the scroll amount depends on the game level

        if (TheGate.livello==-1){
            h = this.h;
        }else if (TheGate.livello==3){
            h=tdimy/10;
        }else if (TheGate.livello==4){
            h=tdimy/3;
        }else if (TheGate.livello==5){
            h=tdimy*4/5;
        }

        // When the next line would pass the bottom of the buffer, everything scrolls up by the
        // step. The strips at the top and the bottom are then repainted with the background.
        if (posy > dimy + extray/2 - this.h){    //rollup!!
            posy-=h;
            copyArea(extrax/2,extray/2+h,dimx-extrax,dimy-extray/2-h-maxd,0,-h);
            Color c=goo.getColor();
            goo.setColor(getBackground());
            goo.fillRect(1,1,dimx-3,extray);
            goo.fillRect(1,dimy-h-maxd,dimx-3,h);
            goo.setColor(c);
        }
        // The room beside a right-side image shrinks by a line with each line feed. When it runs
        // out, the text may use the full width again.
        if (tempLength>0){
            tempLength-=this.h;
            if (tempLength<=0) tempMax=-1;
        }
    }


    /** appends a string, starting a new line at each "\n".
	@param s stringa to append
	@see TextArea2D#drawActiveString
    */

    public void append(String s){
        long a=System.currentTimeMillis();
        if (oof==null) setup();
        if (s.indexOf("\n")>=0){
            int pre=-1,dp=0;
            // Each "\n" ends a line. Empty pieces draw nothing but still feed a line, so "a\n\nb"
            // leaves a blank line between a and b.
            while ((dp=s.indexOf("\n",dp))>=0){
                String t=s.substring(pre+1,dp);
                pre=dp;dp++;
                if (!t.equals("")) drawString(t);
                crlf();
            }
            String t=s.substring(pre+1);
            if (!t.equals("")) drawString(t);
        }else{
            drawString(s);
        }
        if (autoRepaint) repaint();
        long c=System.currentTimeMillis()-a;
        addTime("append(String s)",c);
    }



    /** append a String as an ActiveZone.
	@param s text of the zone
	@param fil url of the zone
	@param milester whether the link is underlined
	@see ActiveZone
	@see TextArea2D#drawActiveString
    */


    public void append(String s, String fil, boolean milester){
        if (oof==null) setup();
        if (s.indexOf("\n")>=0){
            int pre=-1,dp=0;
            while ((dp=s.indexOf("\n",dp))>=0){
                String t=s.substring(pre+1,dp);
                pre=dp;dp++;
                if (!t.equals("")) drawActiveString(t,fil,milester);
                crlf();
            }
            String t=s.substring(pre+1);
            if (!t.equals("")) drawActiveString(t,fil,milester);
        }else{
            drawActiveString(s,fil,milester);
        }
        if (autoRepaint) repaint();
    }

    /** as above, with a second url used for the other mouse buttons.
	@param s text of the zone
	@param fil url of the zone
	@param sfil second url of the zone
	@param milester whether the link is underlined
	@see TextArea2D#append
	@see ActiveZone
	@see TextArea2D#drawActiveString
    */

    public void append(String s, String fil,String sfil, boolean milester){
        if (oof==null) setup();
        if (s.indexOf("\n")>=0){
            int pre=-1,dp=0;
            while ((dp=s.indexOf("\n",dp))>=0){
                String t=s.substring(pre+1,dp);
                pre=dp;dp++;
                if (!t.equals("")) drawActiveString(t,fil,sfil,milester);
                crlf();
            }
            String t=s.substring(pre+1);
            if (!t.equals("")) drawActiveString(t,fil,sfil,milester);
        }else{
            drawActiveString(s,fil,sfil,milester);
        }
        if (autoRepaint) repaint();
    }

    /** removes the leading spaces. */

    private String trimmadavanti(String s){
        long a=System.currentTimeMillis();
        // This works on the bytes of the default charset, so the index found is a byte offset and
        // not a char offset.
        byte[] spt=s.getBytes();
        int i=0;
        // The loop also counts the first non-space byte, so i-1 is its index. For example, "  ab"
        // stops with i=3 and keeps the text from offset 2.
        while (i<spt.length && spt[i++]==SPAZIO){}
        long c=System.currentTimeMillis()-a;
        addTime("trimmadavanti",c);
        return new String(spt,i-1,spt.length-i+1);
    }


    /** draws a String, wrapping it at the right margin.
	@param s stringa to draw
    */

    private void drawString(String s){
        while (s.length()!=0){
            int len=fm.stringWidth(s);
            int max=dimx- extrax/2;
            // While a right-side image is active, tempMax takes the place of the normal right
            // margin.
            if (tempMax >0) max= tempMax;
            if (posx+len<=max){
                goo.drawString(s,posx,posy);
                posx+=len;
                break;
            }else{
                // If the string does not fit, the part that fits is drawn and the rest continues
                // on the next line without its leading spaces.
                int ppos=getMaxChar(s);
                String corrente=s.substring(0,ppos);
                s=s.substring(ppos);
                goo.drawString(corrente,posx,posy);
                // posx is moved off the left margin before crlf. This way the wrap counts as a
                // full line advance and not the 5/8 step used at the start of a line.
                posx=max;
                crlf();
                s=trimmadavanti(s);
            }
        }
    }

    /** draws an ActiveZone.
	@param s stringa da draw.
	@param fil url linked to the string.
	@param marcus whether the link is underlined.
	@see ActiveZone
    */

    public void drawActiveString(String s,String fil,boolean marcus){
        while (s.length()!=0){
            int len=fm.stringWidth(s);
            int max=dimx- extrax/2;
            if (tempMax >0) max= tempMax;
            if (posx+len<=max){
                // The zone covers the text's box in buffer coordinates, from one line height above
                // the baseline down to the descent. copyArea and scrollzones keep it in step when
                // the buffer scrolls.
                ActiveZone m=new ActiveZone(fil,posx,posy- fm.getHeight(),posx+len,posy+ fm.getDescent());
                aczones.addElement(m);
                if (marcus) goo.drawLine(posx,posy+2,posx+len,posy+2);
                goo.drawString(s,posx,posy);
                posx+=len;
                break;
            }else{
                int ppos=getMaxChar(s);
                String corrente=s.substring(0,ppos);
                s=s.substring(ppos);
                // Only the drawn part is measured, so the zone and the underline cover just that
                // part.
                len=fm.stringWidth(corrente);
                ActiveZone m=new ActiveZone(fil,posx,posy- fm.getHeight(),posx+len,posy+ fm.getDescent());
                aczones.addElement(m);
                if (marcus) goo.drawLine(posx,posy+2,posx+len,posy+2);
                goo.drawString(corrente,posx,posy);
                posx=max;
                crlf();
                s=trimmadavanti(s);
            }
        }
    }


    /** come la precedente, ma con un secondo url.
	@see TextArea2D#drawActiveString(String, String, boolean)
	@see ActiveZone#ActiveZone(String, String, int, int, int, int)
    */

    public void drawActiveString(String s,String fil, String sfil ,boolean marcus){
        while (s.length()!=0){
            int len=fm.stringWidth(s);
            int max=dimx- extrax/2;
            if (tempMax >0) max= tempMax;
            if (posx+len<=max){
                ActiveZone m=new ActiveZone(fil, sfil ,posx,posy- fm.getHeight(),posx+len,posy+ fm.getDescent());
                aczones.addElement(m);
                if (marcus) goo.drawLine(posx,posy+2,posx+len,posy+2);
                goo.drawString(s,posx,posy);
                posx+=len;
                break;
            }else{
                int ppos=getMaxChar(s);
                String corrente=s.substring(0,ppos);
                s=s.substring(ppos);
                len=fm.stringWidth(corrente);
                ActiveZone m=new ActiveZone(fil, sfil ,posx,posy- fm.getHeight(),posx+len,posy+ fm.getDescent());
                aczones.addElement(m);
                if (marcus) goo.drawLine(posx,posy+2,posx+len,posy+2);
                goo.drawString(corrente,posx,posy);
                posx=max;
                crlf();
                s=trimmadavanti(s);
            }
        }
    }

// number of chars that fit in the remaining width, broken at a space when wrapping.

    private int getMaxChar(String s){
        int len=fm.stringWidth(s);
        int ppos=0;
        int xx,rimaneped;
        // Free width up to the right edge, or up to a right-side image.
        rimaneped=(tempMax >0)?(tempMax -posx):(dimx- extrax/2-posx);
        // An icon can leave the position past the edge, so nothing fits then.
        if (rimaneped<0) rimaneped=0;
        // This estimates the count in proportion to width. For example, 40 chars 400 pixels wide
        // with 200 pixels free gives 20 chars.
        xx=(s.length()*rimaneped/len);
        // It then walks back to a space. If none is found before the start, the estimate is kept
        // and the word is cut. Otherwise the cut falls on the space, and trimmadavanti drops that
        // space from the next line.
        if (wrapping && xx!=0){
            int start=xx;
            while (s.charAt(xx--)!=' ' && xx>0){}
            if (xx==0){
                xx=start;
            }else {
                xx++;
            }
        }
        ppos=xx;


        return ppos;
    }


    /** checks whether the character is a space,
	comparing its byte with SPAZIO.
	@param b the character to check.
	@return true if it is a space.
    */

    public boolean isWhitespace(char b){

        // Only the low byte of the char is compared, so other chars with the same low byte also
        // count as a space.
        return ((byte)b)==SPAZIO;
    }


    /** sets the margins; negative values are ignored.
	@param extrax total horizontal margin.
	@param extray total vertical margin.
    */

    public void setExtra(int extrax, int extray){
        if (extrax<0 || extray<0) return;
        this.extrax=extrax;this.extray=extray;
    }

    public void enableWrapping(){
        wrapping=true;
    }

    public void disableWrapping(){
        wrapping=false;
    }


    /** clears the screen.
	fills the page with the background, removes the active zones
	and repaints if autoRepaint is set.
	@see TextArea2D#autoRepaint
    */

    public void clearScreen(){
        Color c=goo.getColor();
        goo.setColor(getBackground());
        goo.fillRect(2,2,dimx-4,dimy-4);
        goo.setColor(c);
        aczones.removeAllElements();
        // A right-side image is erased too, so its margin ends.
        tempMax=-1;tempLength=0;
        if (autoRepaint) repaint();
        // This returns to the first line of the lowest visible band, just as setup does.
        goTo(extrax/2,extray/2+h+dimy-tdimy);
    }


    /** moves the drawing position.
    */

    public void goTo(int x, int y){
        posx=x;posy=y;
    }

    /** centers a single line of text, splitting it if too wide.
	@param s stringa to center.
    */

    public void center(String s){
        if (s.indexOf("\n")>=0||s.indexOf("\r")>=0) return;

        // go to a new line if needed.

        if (posx!=extrax/2) crlf();
        int len=fm.stringWidth(s);
        int gapTolerance=dimx-extrax;
        String recurse="";
        String parData="";
        // A line wider than the usable width is cut at words. The words that fit are centred here
        // and the rest is centred again recursively.
        if (len>gapTolerance){
            StringTokenizer te=new StringTokenizer(s," ");
            boolean stop=false;
            while (te.hasMoreTokens() && !stop){
                if (!parData.equals("")) parData+=" ";
                String word=te.nextToken();
                parData+=word;
                int flen=fm.stringWidth(parData);
                // A first word wider than the line is drawn alone.
                if (flen<gapTolerance || parData.equals(word)){
                    s=parData;
                }else{
                    stop=true;
                    // The word that does not fit starts the rest.
                    recurse=word;
                    while (te.hasMoreTokens()){
                        recurse+=" "+te.nextToken();
                    }
                }
            }
            len=fm.stringWidth(s);
        }
        // For example, dimx 400, extrax 6 and len 200 give (394-200)/2+3, which is 100.
        int cen=(dimx-extrax-len)/2+extrax/2;

        goTo(cen,posy);
        append(s+"\n");

        if (!recurse.equals("")){
            center(recurse);
        }else{
            // Only the last piece of a split line is kept, for makeUpper.
            lastCenter=cen;
        }
    }


    /** centers a line as an active zone.
	@param s stringa to write.
	@param fil url of the zone
    */

    public void center(String s,String fil){
        if (s.indexOf("\n")>=0||s.indexOf("\r")>=0) return;

        // go to a new line if needed.

        if (posx!=extrax/2) crlf();
        int len=fm.stringWidth(s);
        int gapTolerance=dimx-extrax;
        String recurse="";
        String parData="";
        if (len>gapTolerance){
            StringTokenizer te=new StringTokenizer(s," ");
            boolean stop=false;
            while (te.hasMoreTokens() && !stop){
                if (!parData.equals("")) parData+=" ";
                String word=te.nextToken();
                parData+=word;
                int flen=fm.stringWidth(parData);
                // A first word wider than the line is drawn alone.
                if (flen<gapTolerance || parData.equals(word)){
                    s=parData;
                }else{
                    stop=true;
                    // The word that does not fit starts the rest.
                    recurse=word;
                    while (te.hasMoreTokens()){
                        recurse+=" "+te.nextToken();
                    }
                }
            }
            len=fm.stringWidth(s);
        }
        int cen=(dimx-extrax-len)/2+extrax/2;

        goTo(cen,posy);
        append(s+"\n",fil,false);

        if (!recurse.equals("")){
            center(recurse,fil);
        }else{
            lastCenter=cen;
        }
    }

    /** draws an image at the left, moving it up beside the last centered line when it fits.
	@param image image to draw.
	@param f font of the centered line.
    */

    public void makeUpper(Image image,Font f){
        long ai=System.currentTimeMillis();
        int sw=-1,sh=-1;
        // This spins until the image reports its size, because getWidth returns -1 while the size
        // is still unknown.
        while ((sw=image.getWidth(this))==-1){;}
        while ((sh=image.getHeight(this))==-1){;}
        // If the last centred line starts further left than the image is wide, the image goes on a
        // new line. Otherwise it is moved up beside that line, by at most one line height when the
        // image is taller than the font difference.
        if (lastCenter<sw){
            drawLeftImage(image);
        }else{
            if (sh>heightDifference(f)){
                posy-=h;
            }else{
                posy-=sh;
            }
            drawLeftImage(image);
        }
        lastCenter=0;
        long ac=System.currentTimeMillis()-ai;
        addTime("makeUpper",ac);
    }


    /** returns how much taller the given font is than the current line height.
	@param f font to compare
    */

    private int heightDifference(Font f){
        return goo.getFontMetrics(f).getHeight()-h;
    }


    /** changes the font, enlarged by the facade's font size.
	a taller font near the bottom scrolls the page up first.
	@param font new font to set.
    */

    public void setFont(Font font){
        long ai=System.currentTimeMillis();
        Font f=new Font(font.getName(),font.getStyle(),font.getSize()+facade.fontsize);
        goo.setFont(f);
        FontMetrics fF=goo.getFontMetrics(f);
        int maxdF=fF.getMaxDescent(),maxaF=fF.getMaxAscent();
        int hh=fF.getHeight();
        // A smaller or equal font is taken at once. A taller one is taken too, after the content
        // has been shifted up by the difference in height when it would reach past the bottom.
        // Beside a right-side image a taller font is never taken.
        if (hh<=h){
            h=hh;maxd=maxdF;maxa=maxaF;
            goo.setFont(f);
            fm=fF;
        }else{
            if (tempMax>0){
                goo.setFont(fm.getFont());
                return;
            }

            // just copy above and put background below.

            int dcop=hh-h;
            if (posy+dcop>dimy+extray/2-hh){

                int spo=extrax/2;
                int spa=extray/2+dcop;
                int scopyx=dimx-extrax,scopyy=posy-maxa;
                int dy=-dcop;
                copyArea(spo,spa,scopyx,scopyy,0,dy);
                Color c=goo.getColor();
                goo.setColor(getBackground());
                int zy=spa+scopyy;
                goo.fillRect(spo,zy,scopyx,dcop);
                goo.setColor(c);
            }
            h=hh;maxd=maxdF;maxa=maxaF;
            fm=fF;
        }
        long ac=System.currentTimeMillis()-ai;
        addTime("setFont",ac);
    }


    /** draws the image at the current position,
	scrolling the page up if it would go past the bottom.
    */

    private void drawImage(Image image){
        // This moves from the text baseline to the top of the current line.
        posy+=maxd-h;
        // This keeps room below for the image plus two lines. For example, dimy 2000, extray 6, h
        // 16 and an image 100 high limit posy to 1871, and anything lower scrolls the page up by
        // the excess.
        if (posy>dimy+extray/2-h-imageHeight-h){
            int dy=posy-(dimy+extray/2-h-imageHeight-h);
            int spo=1;
            int spa=2+dy;
            int scopyx=dimx-3,scopyy=dimy-spa;
            copyArea(spo,spa,scopyx,scopyy,0,-dy);
            Color c=goo.getColor();
            goo.setColor(getBackground());
            goo.fillRect(1,spa+scopyy-dy,scopyx,dy);
            goo.setColor(c);
            posy=dimy+extray/2-h-imageHeight-h;
        }
        goo.drawImage(image,posx,posy,this);
        if (autoRepaint) repaint();
    }

    /** disegna immagine su una nuova riga.
	@param img immagine da display.
	@param orizzabsolute if true, the image is centered horizontally.
    */

    public void drawImage(Image img,boolean orizzabsolute){
        // Images that take a full line are refused while a right-side image is still active.
        if (tempLength > 0) return;
        setImageSize(img);
        if (posx>extrax/2) crlf();
        if (orizzabsolute){
            posx=extrax/2+(dimx-extrax-imageWidth)/2;
        }
        drawImage(img);
        posy+=imageHeight+h;
        posx=extrax/2;
    }



    /** draws an image at the left margin of a new line;
	the text continues at its right.
	@param img immagine da display.
    */

    public void drawLeftImage(Image img){
        setImageSize(img);
        if (posx>extrax/2) crlf();
        drawImage(img);
        // The image's bottom becomes the new baseline, and the text continues at its right.
        posy+=imageHeight-maxd;
        // Part of the height of a right-side image is used up by this left image.
        if (tempLength > 0) tempLength-= imageHeight-maxd-h;
        posx=extrax/2+imageWidth;
    }


    /** disegna immagine alla posizione corrente.
	@param img immagine da display.
    */

    public void drawIcon(Image img){
        setImageSize(img);
        drawImage(img);
        posy+=imageHeight-maxd;
        posx+=imageWidth;
    }


    /** disegna immagine alla posizione corrente come ActiveZone.
	@param img immagine da display.
	@param url url della zone.
	@see ActiveZone
    */

    public void drawActiveIcon(Image img, String url){
        long ai=System.currentTimeMillis();
        setImageSize(img);
        drawImage(img);
        ActiveZone m=new ActiveZone(url,posx,posy,posx+imageWidth,posy+imageHeight);
        aczones.addElement(m);
        posy+=imageHeight-maxd;
        posx+=imageWidth;
        long ac=System.currentTimeMillis()-ai;
        addTime("drawActiveIcon(Image img, String url)",ac);
    }



    /** disegna immagine alla posizione corrente come ActiveZone
	con una lista di url.
	@param img immagine da display.
	@param a urls of the zone
	@see ActiveZone
    */

    public void drawActiveIcon(Image img, Vector<String> a){
        setImageSize(img);
        drawImage(img);
        ActiveZone m=new ActiveZone(a,posx,posy,posx+imageWidth,posy+imageHeight);
        aczones.addElement(m);
        posy+=imageHeight-maxd;
        posx+=imageWidth;
    }


    public void drawActiveIcon(Image img, String url, String sfil){
        setImageSize(img);
        drawImage(img);
        ActiveZone m=new ActiveZone(url,sfil,posx,posy,posx+imageWidth,posy+imageHeight);
        aczones.addElement(m);
        posy+=imageHeight-maxd;
        posx+=imageWidth;
    }



    /** draws an image at the right margin; the following text
	is kept at its left until its height is passed.
	@param img immagine da display
	@see TextArea2D#drawString
	@see TextArea2D#drawActiveString
    */

    public void drawRightImage(Image img){
        if (tempLength > 0) return;
        setImageSize(img);
        // If the current line already reaches the image's column, the image starts on a new line.
        if (this.posx>dimx- extrax/2-imageWidth) crlf();
        int t=this.posx;
        this.posx=dimx- extrax/2-imageWidth;
        drawImage(img);
        this.posx=t;
        // The position goes back to the baseline of the line where the image starts, so text
        // continues beside it. tempMax and tempLength then keep the text to the left until crlf
        // has used up imageHeight.
        posy-=maxd-h;
        tempMax = dimx- extrax/2-imageWidth;
        tempLength= imageHeight;
    }


    /** stores the size of the image.
        @param image immagine della quale prendere le dimensioni.
    */

    private void setImageSize(Image image){
        imageHeight = image.getHeight(this);
        imageWidth = image.getWidth(this);
    }

    /** moves down past the image drawn at the right side.

	@see TextArea2D#crlf
    */

    public void outOfRight(){
        while (tempLength > 0) crlf();
    }


    /** whether a border should be drawn. */

    public void setFrame(boolean round){
        frame=round;
    }


    /** finds a font size at which s fits in the rest of the line.
    @param s string to fit.
    @return the size, or -1 if the current font fits.
    */

    public int findDim(String s, int where){
        if (where > 350) checkCrlf();
        int n=where+fm.stringWidth(s);
        // Returns -1 when the text fits with two letters of spare room. Otherwise the size drops
        // one point at a time until it fits within the full line width.
        if (n < dimx - extrax/2 - fm.stringWidth("AA")) return -1;
        Font f=smaller(goo.getFont());
        FontMetrics m=goo.getFontMetrics(f);
        while ((n=m.stringWidth(s)) >= dimx - extrax/2 - m.stringWidth("AA")) {
            f=smaller(f);
            m=goo.getFontMetrics(f);
        }
        return f.getSize();
    }

    public int findDim(String s){
        return findDim(s,posx);
    }

    /* utilities general... */

    public Font larger(Font f){
        return new Font(f.getName(),f.getStyle(),f.getSize()+1);
    }

    public Font smaller(Font f){
        return new Font(f.getName(),f.getStyle(),f.getSize()-1);
    }


    /** mouse movements.
	Fa scrollare la pagina.
    */

    public void mouseDragged(MouseEvent e){
        if ( bufsize ==0) return;
        if (changelinea){
            // While the split bar is being dragged, it stays at least 20 pixels from both edges
            // and inside the buffer.
            if ((e.getY()<tdimy-20) && (e.getY()>20) && (startdraw +e.getY()<dimy))
                lineascroll=e.getY();
            repaint();
            return;
        }
        if (dragy<0) return;
        int y=e.getY();
        int suby=dragy-y;
        if (startdraw==-1){
            // A drag shorter than 18 pixels does not start scrolling back. When it starts, the
            // view begins one visible height plus lineascroll above the current line.
            if (Math.abs(suby)>18){
                startdraw =posy-tdimy-lineascroll;
                dragy=y;
                repaint();
            }
        }else{
            startdraw +=suby;
            // startdraw is kept between the buffer top and the position it had when scrolling back
            // started.
            if (startdraw <0) startdraw =0;
            else
                if (startdraw >posy-tdimy-lineascroll) startdraw =posy-tdimy-lineascroll;
            dragy=y;
            repaint();
        }
    }

    public void mouseMoved(MouseEvent e){
        mmx=e.getX();
        mmy=e.getY();
        // Near the split bar, and only while scrolling back, the cursor offers to resize it.
        boolean ab=(dragy>=0&&Math.abs(e.getY()-lineascroll)<4);
        int curs;
        if (ab){
            curs=Cursor.S_RESIZE_CURSOR;
            if (cursor!=curs){
                setCursor(Cursor.getPredefinedCursor(curs));
                cursor=curs;
            }
        }else{
            ActiveZone m=hit(mmx,mmy);
            if (m!= null){
                curs=Cursor.HAND_CURSOR;
                if (cursor!=curs){
                    setCursor(Cursor.getPredefinedCursor(curs));
                    cursor=curs;
                }

            }else{
                if (cursor!=Cursor.DEFAULT_CURSOR){
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    cursor=Cursor.DEFAULT_CURSOR;
                }
            }
        }
    }

    public void mousePressed(MouseEvent e){
        ActiveZone az=hit(e.getX(),e.getY());
        // A press on a zone, with any button, only records the zone. The url opens on release
        // over the same zone.
        if (az!= null && facade!=null){
            actualzone=az;
            return;
        }

        if (e.getModifiers()==InputEvent.BUTTON1_MASK){
            lastpx=e.getX();lastpy=e.getY();
            // A press within 4 pixels of the split bar moves the bar instead of scrolling.
            if (dragy>=0&&Math.abs(lastpy-lineascroll)<4){
                changelinea=true;
                return;
            }
            dragy=lastpy;
        }
    }

    public void mouseEntered(MouseEvent e){
        if (cursor!=Cursor.DEFAULT_CURSOR)
            setCursor(Cursor.getPredefinedCursor(cursor));
    }

    public void mouseExited(MouseEvent e){
        if (cursor!=Cursor.DEFAULT_CURSOR)
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    public void mouseReleased(MouseEvent e){
        ActiveZone az=hit(e.getX(),e.getY());
        if (az!= null && facade!=null && az.equals(actualzone)){
            if (!az.isMenuIcon()){
                // The left button opens the main url. Other buttons open the second url, if there
                // is one.
                if (e.getModifiers()==InputEvent.BUTTON1_MASK)
                    facade.startUrl(az.getUrl());
                else{
                    String u=az.getSndUrl();
                    if (u!=null) facade.startUrl(u);
                }
            }
        }
        actualzone=null;
        if ( bufsize ==0) return;
        changelinea=false;
        if (e.getModifiers()==InputEvent.BUTTON1_MASK){
                int x=e.getX(),y=e.getY();
                int d= Math.abs(x-lastpx)+ Math.abs(y-lastpy);
                // A release less than 6 pixels, measured as dx plus dy, from the press counts as a
                // click and leaves scrolling back.
                if (d<6){
                    dragy=-1;
                    startdraw =-1;
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    cursor=Cursor.DEFAULT_CURSOR;
                    repaint();
                }
            }
    }

    public void mouseClicked(MouseEvent e){
    }



    /** copies an area of the buffer, moving the active zones
	and the scroll position along with it.
    */

    private void copyArea(int d1,int d2,int d3,int d4,int dx,int dy){
        long ai=System.currentTimeMillis();
        // While scrolling back, startdraw moves with the content, so the same lines stay in view
        // as new text pushes the buffer up.
        if (dy<0 && dragy>=0 && startdraw>=0){
            startdraw +=dy;
            if (startdraw <0) startdraw =0;
        }
        scrollzones(dy);
        synchronized(oof){
            goo.copyArea(d1,d2,d3,d4,dx,dy);
        }
        long ac=System.currentTimeMillis()-ai;
        addTime("void copyArea",ac);
    }


    /** moves the active zones vertically and drops those above the top.
	@param dy vertical shift
    */

    public void scrollzones(int dy){
        Vector<ActiveZone> v=new Vector<ActiveZone>();
        synchronized(aczones){
            Enumeration<ActiveZone> e=aczones.elements();
            while (e.hasMoreElements()){
                ActiveZone m=e.nextElement();
                m.scroll(dy);
                // Zones that have moved past the top are collected first and removed after the
                // walk, so the enumeration is not changed while it runs.
                if (m.below(0)) v.addElement(m);
            }
            Enumeration<ActiveZone> ee=v.elements();
            while (ee.hasMoreElements()){
                aczones.removeElement(ee.nextElement());
            }
        }
    }


    /** finds the ActiveZone under a point of the screen,
	using startdraw, lineascroll and posy to map it onto the buffer.
	@param x punto x del mouse.
	@param y punto y del mouse.
	@return the zone, or null.
*/

    public ActiveZone hit(int x, int y){
        int vy;
        // Screen y is mapped to buffer y in the same way paint does, so that zones are hit where
        // they are drawn.
        if (startdraw>=0 && y<lineascroll) {
            vy=startdraw+y;
        }else{
            vy=h+posy-tdimy+y;
        }
        synchronized(aczones){
            Enumeration<ActiveZone> e=aczones.elements();
            while (e.hasMoreElements()){
                ActiveZone m=e.nextElement();
                if (m.hit(x,vy)) return m;
            }
        }
        return null;
    }

    /** sets the facade that opens the urls.
    @param facade the facade
    */

    public void setFacade(TGFacade facade){
        this.facade=facade;
    }

    /** scrolls the page back.
	@param delta vertical amount.
    */

    public void pageScroll(int delta){
        if ( bufsize ==0) return;
        if (startdraw==-1){
            // A page scroll starts two visible heights above the current line.
            startdraw =posy-2*tdimy;
            dragy=mmy;
            repaint();
        }else{
            startdraw +=delta;
            if (startdraw <0) startdraw =0;
            else
                if (startdraw >dimy-lineascroll) startdraw =dimy-lineascroll;
            dragy=mmy;
            repaint();
        }
    }

    /** leaves the scroll mode and resets the cursor.
    */

    public void exitScroll(){
        dragy=-1;
        startdraw=-1;
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        cursor=Cursor.DEFAULT_CURSOR;
        repaint();
    }


    /** sums the elapsed time for a function, for debugging.
	@param s name of the function
	@param a elapsed milliseconds
    */

    private void addTime(String s,long a){
        // Totals are kept as decimal strings and added up on each call.
        String oof=times.get(s);
        if (oof==null){
            times.put(s,String.valueOf(a));
        }else{
            a+=Long.valueOf(oof).longValue();
            times.put(s,String.valueOf(a));
        }
    }


    /** walks the elapsed times; the printing is disabled.
	@see TextArea2D#addTime
    */

    public void printTimes(){
        Enumeration<String> e=times.keys();
        while (e.hasMoreElements()){
            String a=e.nextElement();
            String oof=times.get(a);
        }
    }

    public String getStatus(){
        String status="";
        status+="posx = "+posx+"\n";
        status+="posy = "+posy+"\n";
        status+="startdraw = "+startdraw+"\n";
        status+="bufsize = "+bufsize+"\n";
        return status;
    }


    public void setStatus(String status){
        // Expects lines of the form "name = value", as getStatus writes them. A value that is not
        // a number throws NumberFormatException. The bufsize line is parsed but has no effect.
        StringTokenizer t=new StringTokenizer(status,"\r\n");
        while (t.hasMoreTokens()){
            String vname=t.nextToken();
            String s=vname.substring(0,vname.indexOf("=")).trim();
            String n=vname.substring(vname.indexOf("=")+1).trim();
            int vint=Integer.parseInt(n);
            if (s.equals("posx")) posx=vint;
            if (s.equals("posy")) posy=vint;
            if (s.equals("startdraw")) startdraw=vint;
        }
    }


}
