/*
 * Draws a square tile map, plus an overlay of extra tiles, onto an AWT canvas through two
 * off-screen images. setMap decodes a run-length-coded map into the wilderness image, layer by
 * layer, and picks each tile's gif from its value, its position parity and its neighbours.
 * setMobMap copies that image into wildin and draws index-and-tile triples on top. paint shows
 * wildin when an overlay exists and wilderness otherwise. A new map drops the overlay, so
 * setMobMap must follow setMap for an overlay to show. Drawing and painting lock on the same
 * Graphics object.
 */
import it.evdator.client.Options;
import it.evdator.client.awt.ImageHandler;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.util.Arrays;

public class Mappa extends Canvas
{
	/**
	 * Cell kinds returned by tipoCasella. getPorta tests 2 and 3 by literal value, so these
	 * numbers must not change.
	 */
	public static final int
		CAS_BUONA = 1,
		CAS_VERT = 2,
		CAS_ORIZ = 3,
		CAS_ANGLE = 4;
	private Options opts;
	/**
	 * Every gif name is resolved under this directory, relative to the working directory, both for
	 * loading and for the File.exists checks.
	 */
	private String dir = "icone"+System.getProperty("file.separator");
	private boolean
		night = false,
		drawing = false,
		radius = false,
		onWild = false;
	private Image
		wilderness,
		wildin;
	/**
	 * Created together with their images at the canvas size seen by the first setMap, setMobMap or
	 * paint call; later resizes are not followed.
	 */
	private Graphics gwild,gwildin;
	private boolean interni = false;
	/**
	 * Byte 0 is the side, byte 1 equal to 1 clears inzona, and byte 2 is the length of the
	 * run-length data that starts at byte 3.
	 */
	private byte[] mappaint;
	/**
	 * Triples of a layer-0 cell index and a big-endian tile number. While this is null, paint
	 * shows the plain map.
	 */
	private byte[] mappamob;
	private Image tile;
	/**
	 * Cells per row and column in every layer, taken from mappaint[0]; drawTile draws nothing
	 * while it is 0.
	 */
	private int side;
	/**
	 * Left at the full layer-0 cell size by drawInterni, so that drawTile places overlay tiles on
	 * the same grid.
	 */
	private int tile_width;
	private int tile_height;
	private Image background;
	/**
	 * True when byte 1 is not 1; only then are wall and door gifs chosen, and only with the 3D
	 * option on.
	 */
	private boolean inzona;
	/** The offsets that centre layer 0 of the grid, across and down. */
	private int shift, shifty;
	/** Where the layer being drawn starts in the decoded map, for the neighbour lookups. */
	private int layer_offset;

	public void setMap(byte[] mappaint)
	{
		if ( wilderness == null )
		{
			wilderness = createImage(getSize().width, getSize().height);
			gwild = wilderness.getGraphics();
			
			wildin = createImage(getSize().width, getSize().height);
			gwildin = wildin.getGraphics();
		}
		this.mappaint = mappaint;
		// paint blits under the same lock, so it never shows a half-drawn map.
		synchronized ( gwild )
		{
			drawInterni();
		}
		repaint();
	}
	
	public void setMobMap(byte[] mappamob)
	{
		if ( wilderness == null )
		{
			wilderness = createImage(getSize().width, getSize().height);
			gwild = wilderness.getGraphics();
			
			wildin = createImage(getSize().width, getSize().height);
			gwildin = wildin.getGraphics();
		}
		this.mappamob = mappamob;
		synchronized ( gwild )
		{
			drawTile();
		}
		repaint();
	}
	
	private void drawTile()
	{
		// Each overlay starts from a fresh copy of the plain map, so repeated overlays don't pile
		// up; the side check comes after the copy.
		gwildin.drawImage(wilderness, 0, 0, this);
		
		int pos = 0;
		int total = 0;
		
		if ( side <= 0 )
			return;
		
		// The condition skips a trailing partial triple. Example: side 5 and bytes 7, 0, 12 put
		// tile012.gif at column 2, row 1. The index byte is signed, so only cells 0 to 127 can be
		// reached.
		while ( pos + 2 < mappamob.length )
		{
			byte value = mappamob[pos++];
			total += value; 
			int col = value%side;
			int row = value/side;
			int x = shift + col*tile_width;
			int y = shifty + row*tile_height;
			int tipo = ((mappamob[pos++] & 0xff)*256 + (mappamob[pos++] & 0xff));
			
			String ss = "tile"+i2i( tipo )+".gif";
			
			tile = ImageHandler.getInstance().getImage( dir + ss );
			
			if ( tile != null )
			{
				gwildin.drawImage(tile, x, y, tile_width, tile_height, this);
			}
		}
	}
	
	public void update( Graphics g )
	{
		// Paints without clearing first, because either off-screen image covers the whole canvas.
		paint (g);
	}
	
	// bit 0x80: ripetizione, seguita dal numero di copie; bit 0x40: valore su due byte
	public short[] expandRLE(byte[] rle)
	{
		short lastbyte;
		short[] res;
		// Sized at one value per byte and regrown for each run. Example: bytes 0x85, 4 are a run
		// of value 5 with count 4, giving 5, 5, 5, 5; bytes 0x41, 0x02 are one two-byte value, (1
		// << 8) | 2 = 258.
		res = new short[rle.length];
		int n = 0, j;
		for(int i = 0; i < rle.length; i++)
		{
			byte count = 0;
			short t=0;
			lastbyte = (short)(rle[i]);
			if((lastbyte & 0x80) != 0)
			{
				count = 1;
				lastbyte = (short)(lastbyte & 0x7f);
				// t counts the input bytes the entry takes, which already reserved slots, so the
				// array grows by the run count minus t.
				t = 2;
			}
			else t = 1;
			short msb;
			if(((lastbyte) & 0x40) != 0)
			{
				// A flag whose next byte is missing ends decoding, keeping what was expanded so
				// far.
				if(i + 1 >= rle.length) break;
				msb = (short)((lastbyte) & 0x3f);
				lastbyte = (short)((msb << 8) | (rle[++i] & 0xff) );
				t = 3;
			}
			if(count != 0)
			{
				// A missing or negative run count ends decoding the same way.
				if(i + 1 >= rle.length || rle[i + 1] < 0) break;
				short temp[] = new short[res.length + (short)(rle[++i]) - t];
				System.arraycopy(res, 0, temp, 0, n);
				res = temp;
				for(j = 0; j < (short)(rle[i]); j++) res[n+j] = lastbyte;
				n = n + (short)(rle[i]);
			} else res[n++] = lastbyte;
		}
		// Two-byte values take fewer slots than bytes, so the unused tail is cut off.
		return Arrays.copyOf(res, n);
	}
	
	/**
	 * Pads to at least three digits to match the gif names, e.g. 7 becomes 007; longer numbers
	 * stay whole.
	 */
	private String i2i( int i )
	{
		String s = String.valueOf( i );
		while ( s.length() < 3 )
			s = "0"+s;
		return s;
	}

	private void drawInterni()
	{
		// The overlay is dropped even when the checks below return early, so paint then shows the
		// plain map.
		mappamob = null;
		Image backgroundIn;
		// Bad headers return without drawing and leave the previous picture in wilderness.
		if ( mappaint == null || mappaint.length < 3 || mappaint[0] <= 0 )
			return;
		side = mappaint[0]; // lato del quadrato in cui è inscritta la mappa
		if(mappaint[1] == 1)    // se la mappa è esterna
            inzona = false;
		else
			inzona = true; // se la mappa è interna
			
		// estrazione dalla stringa degli interi che rappresentano l'ambiente da disegnare
		byte la = mappaint[2];
		if ( la < 0 || mappaint.length - 3 < la )
			return;
		byte[] ia = new byte[la];
		System.arraycopy(mappaint,3, ia, 0, la);
		short[] is = expandRLE(ia);

		int sn = side * side;
		// Values past the last full layer are ignored. Example: side 5 and 60 values give 2
		// layers, with 10 left over.
		int su = is.length/sn; // number of layers to draw

		int leftOverCount = is.length%sn;
		
		// Example: a 450-pixel-wide canvas and side 5 give 90-pixel cells, under the cap of 450/4
		// = 112; side 3 gives 150, which is capped to 112. With resizing off, cells are 450/9 = 50
		// whatever the side.
		tile_width  = getSize().width /side;
		tile_height = getSize().height/side;
		
		// limita la dimensione massima delle caselle
		if(tile_width>getSize().width/4)
			tile_width=getSize().width/4;
		if(tile_height>getSize().height/4)
			tile_height=getSize().height/4;

		// se il ridimensionamento della mappa è disattivato ... dimensiona tutto ad una certa dimensione
		if (!opts.isRidmappa())
		{
			tile_width  = getSize().width /9;
			tile_height = getSize().height/9;
		}

		int maxwidth = tile_width*side;
		// Centres layer 0; 50-pixel cells and side 5 on 450 pixels leave a 100-pixel margin.
		shift = (getSize().width - maxwidth) / 2;
		shifty = (getSize().height - tile_height*side) / 2;
        
		short oldint = -1;
		int ratio = 1;
		// tw and th hold the full size for the restore at the end.
		int tw = tile_width, th = tile_height;

		// sfondo nero
		gwild.setColor(Color.black);
		gwild.fillRect(0,0,getSize().width,getSize().height);

		for(int v = 0; v < su; v++){
			
			int xshift = (getSize().width -  maxwidth) / 2;;
			int yshift = shifty;

			int rtile0_offset = (v * sn);
			layer_offset = rtile0_offset;
			
			// is a level above the zero level
			if ( v == 1)
			{
				// Happens once, at layer 1, so all later layers stay at half size while ratio
				// keeps their cell spacing at full size. The full size is restored at the end.
				tile_width  /= 2;
				tile_height /= 2;
				ratio = 2;
			}
			if ( v > 0)
			{
				// Upper layers go on half-cell offsets: layer 1 at none, layer 2 one half cell
				// right, layer 3 one half cell down, layer 4 down and right, then further rows of
				// two.
				int q = (v-1) % 2; /* quadrante */
				int r = (v-1) / 2; /* anello */
				xshift += q*tile_width;
				yshift += r*tile_height;
			}

			// disegna le celle
			for ( int u = 0; u < sn; u++ )
			{

				// ratio keeps the upper-layer spacing at full size, so each half-size tile sits in
				// a corner of its full cell.
				int xb = ((u % side) * tile_width *ratio);
				int yb = ((u / side) * tile_height*ratio); 
				
				// centra tutto 
				xb += xshift;
				yb = yb+yshift;
				
				// Retrieve the identifier
				short rtile = is[u+rtile0_offset];
				
				// calcola da quale gif prendere il tile
				String sBG = "";
				String si = "";
				String sPorta ="";
				// Cells of value 59 are skipped, leaving the black fill or the earlier layer
				// visible.
				if(rtile!=59)
				{
				if ( inzona && opts.isMappa3d() )
				{
					int tipocasella = tipoCasella(u % side,u / side);
					// A door value gets its door gif as an overlay, and the cell is redrawn with
					// the wall value found beside it.
					sPorta = getPorta(rtile, tipocasella);
					if(!sPorta.equals("")) rtile = getMuroPorta(u % side,u / side, tipocasella, is);
				   // Corner cells take the wall direction of the cell below or to the right. A
				   // CAS_VERT result also sets the background from the right neighbour's
				   // horizontal gif, and getTileBG keeps it.
				   if(tipocasella==CAS_ANGLE)
					{
						tipocasella = getTileAngle(u % side,u / side, is);
						sBG = getTileBGAngle(u % side,u / side, rtile, tipocasella, is);
				  }
				  switch ( tipocasella )
				{
						case CAS_BUONA: si = "tile"+i2i( rtile )+".gif"; break;
						case CAS_VERT:  si = "vert_tile"+i2i( rtile )+".gif";
						            		sBG = getTileBG(u % side,u / side, rtile, CAS_VERT, is, sBG, !sPorta.equals(""));
						            		break;
						case CAS_ORIZ:  si = "oriz_tile"+i2i( rtile )+".gif";
							                sBG = getTileBG(u % side,u / side, rtile, CAS_ORIZ, is, sBG, !sPorta.equals(""));
						            		break;
						case CAS_ANGLE: si = "angle_tile"+i2i( rtile )+".gif"; break;
					}
				} else
					si = "tile"+i2i( rtile )+".gif";

				// because it is not known wether the gif exists already
				if ( !( new File(dir+si) ).exists() )
					si = "tile"+i2i( rtile )+".gif";
				
				// this makes the tile cache
				if ( rtile != oldint )
				{
					if(!sBG.equals(""))
					{
						// A bg_ variant is used when it exists; the background is drawn before the
						// tile so the tile covers it.
						if(( new File(dir+"bg_"+sBG) ).exists())
							sBG = "bg_"+sBG;
						backgroundIn = ImageHandler.getInstance().getImage( dir+sBG );
						gwild.drawImage( backgroundIn, xb, yb,tile_width, tile_height, this );
					}
					tile = ImageHandler.getInstance().getImage( dir+si );
					// In 2D mode a run of equal values reuses the loaded image. In 3D mode oldint
					// stays -1, so every cell reloads, since one value can give different gifs
					// there.
					if ( !opts.isMappa3d() )
						oldint = rtile;
				}
				gwild.drawImage( tile, xb, yb,tile_width,tile_height,this);
				if(!sPorta.equals(""))
					{
						Image imgPorta = ImageHandler.getInstance().getImage( dir+sPorta);
						gwild.drawImage( imgPorta, xb, yb,tile_width,tile_height,this);
					}


				// segna con una X la casella centrale
				if ( v==0 && u % side == (side-1)/2 && u / side == (side-1)/2 )
				{
					// Two pairs of diagonals one pixel apart make a thick X; with side 5 the
					// marked cell is column 2, row 2.
					gwild.setColor(java.awt.Color.black);
					gwild.drawLine(xb,yb,xb+tile_width,yb+tile_height);
					gwild.drawLine(xb,1+yb,xb+tile_width,tile_height+1+yb);
					gwild.drawLine(xb,tile_height+yb,xb+tile_width,yb);
					gwild.drawLine(xb,tile_height+1+yb,xb+tile_width,yb+1);
				}
				}
			}
		}
		// Restoring the full size keeps the next layer 0 and drawTile on full-size cells.
		tile_width = tw;
		tile_height = th;
	}
	public void paint(Graphics g)
	{
		if ( wilderness == null )
		{
			wilderness = createImage(getSize().width, getSize().height);
			gwild = wilderness.getGraphics();
			
			wildin = createImage(getSize().width, getSize().height);
			gwildin = wildin.getGraphics();
		}
			
		drawing = true;
		
		if ( mappamob == null && gwild != null )
		{
			synchronized( gwild )
			{
				g.drawImage(wilderness, 0, 0, this);
			}
		}
		else
		{
			synchronized( gwild )
			{
				g.drawImage(wildin, 0, 0, this);
			}
		}
		drawing = false;
	}
	
	private byte tipoCasella(int x, int y)
	{
		// Parity is taken on a 9-wide grid with the map centred in it. Example: side 5 adds 2, so
		// (0,0) is CAS_BUONA, (1,0) CAS_VERT, (0,1) CAS_ORIZ and (1,1) CAS_ANGLE.
		int xpos = (9-side)/2+x;
		int ypos = (9-side)/2+y;
		
		if ( xpos%2 == 0 )
		{
			if ( ypos%2 == 0 )
				return CAS_BUONA;
			else
				return CAS_ORIZ;
		}
		else
		{
			if ( ypos%2 == 0 )
				return CAS_VERT;
			else
				return CAS_ANGLE;
		}
	}
	
	/**
	 * Returns -1 for a coordinate outside the grid, else the index of the cell in the layer being
	 * drawn.
	 */
	private int xyToAbs(int x,int y)
	{
		if ( x < 0 || y < 0 || x >= side || y >= side )
			return -1;
		else
		{
			// layer_offset keeps neighbour lookups inside the layer being drawn.
			return layer_offset+y*side+x;
		}
	}
	
	/**
	 * Looks at the cell above for vertical walls and at the cell to the left for horizontal ones;
	 * a non-empty sBGd is returned as is. Off the grid the cell's own value is used, and a
	 * neighbour of 59 gives no background.
	 */
	private String getTileBG(int x, int y, int tipo,int tipocasella,short[] rtileinfo,String sBGd,boolean porta)
	{
		if ( !sBGd.equals("") )
			return sBGd;
		
		int xybg = -1;
		
		switch ( tipocasella )
		{
			case CAS_VERT:
				y--;
				xybg = xyToAbs(x,y);
				break;
			case CAS_ORIZ:
				x--;
				xybg = xyToAbs(x,y);
				break;
		}
		
		if ( xybg >= 0 && xybg < rtileinfo.length )
		{
			if ( rtileinfo[xybg] != 59 )
			{
				short tipobg = -1;
				
				// A door neighbour is replaced by its wall; when this cell has a door and the
				// neighbour is 15, 31 or 34, tile 50 is used instead.
				if ( isPorta(rtileinfo[xybg]) )
					tipobg = getMuroPorta(x,y,tipocasella,rtileinfo);
				else
				{
					if ( porta && ( rtileinfo[xybg] == 15 ||
							  rtileinfo[xybg] == 31 ||
							  rtileinfo[xybg] == 34 ) )
						tipobg = 50;
				}
				
				if ( tipobg == -1 )
					tipobg = rtileinfo[xybg];
				
				return "tile"+i2i( tipobg )+".gif";
			}
			else
				return "";
		}
		else
			return "tile"+i2i( tipo )+".gif";
	}
	
	/**
	 * Only CAS_VERT looks anywhere, at the right neighbour, and the name is returned only if that
	 * neighbour has a horizontal gif.
	 */
	private String getTileBGAngle(int x, int y, int tipo,int tipocasella,short[] rtileinfo)
	{
		int xybg = -1;
		
		switch ( tipocasella )
		{
			case CAS_VERT:
				xybg = xyToAbs(x+1,y);
				break;
		}
		
		if ( xybg >= 0 && xybg < rtileinfo.length && rtileinfo[xybg] != 59 )
		{
			short tipobg = -1;
			
			if ( isPorta(rtileinfo[xybg]) )
				tipobg = getMuroPorta(x+1,y,tipocasella,rtileinfo);
			else
				tipobg = rtileinfo[xybg];
			
			if ( ( new File(dir+"oriz_tile"+i2i( tipobg )+".gif") ).exists() )
				return "oriz_tile"+i2i( tipobg )+".gif";
			else
				return "";				
		}
		else
			return "";
	}

	private byte getTileAngle(int x, int y, short[] rtileinfo)
	{
		int xybg = -1;

		// Below is tried before right, so a cell with both neighbours counts as vertical.
		xybg = xyToAbs(x,y+1);
		if ( xybg >= 0 && xybg < rtileinfo.length && rtileinfo[xybg] != 59 )
			if ( ( new File(dir+"vert_tile"+i2i( rtileinfo[xybg] )+".gif") ).exists() )
				return CAS_VERT;
		
		xybg = xyToAbs(x+1,y);
		if ( xybg >= 0 && xybg < rtileinfo.length && rtileinfo[xybg] != 59 )
			if ( ( new File(dir+"oriz_tile"+i2i( rtileinfo[xybg] )+".gif") ).exists() )
				return CAS_ORIZ;
		
		return CAS_ANGLE;		
	}
	
	private boolean isPorta(short tipo)
	{
		// The same values getPorta names gifs for, though 60 gets one only on wall cells.
		return ( ( tipo >= 51 && tipo <= 54 ) || tipo == 60 );
	}
	
	private String getPorta(short tipo,int tipocasella)
	{
		switch ( tipo )
		{
			case 51: return "oriz_tile"+i2i( tipo )+".gif";
			case 52: return "vert_tile"+i2i( tipo )+".gif";
			case 53: return "oriz_tile"+i2i( tipo )+".gif";
			case 54: return "vert_tile"+i2i( tipo )+".gif";
			case 60: switch ( tipocasella )
					{
						case 2: return "vert_tile"+i2i( tipo )+".gif";
						case 3: return "oriz_tile"+i2i( tipo )+".gif";
						default: return "";
					}
			default: return "";
		}
	}
	
	private short getMuroPorta(int x, int y, int tipocasella,short[] rtileinfo)
	{
		short res = 50;
		int xymur = -1;
		
		// Tries above, then below, for vertical walls, and left, then right, for horizontal ones.
		// The second side is tried only when the first is off the grid, not when it lacks a gif;
		// otherwise 50 is returned.
		switch ( tipocasella )
		{
			case CAS_VERT:
				xymur = xyToAbs(x,y-1);
				if ( xymur < 0 || xymur >= rtileinfo.length )
					xymur = xyToAbs(x,y+1);
				if ( xymur >= 0 && xymur < rtileinfo.length &&
					 rtileinfo[xymur] != 59 &&
					 ( new File(dir+"vert_tile"+i2i( rtileinfo[xymur] )+".gif") ).exists() )
					return rtileinfo[xymur];
				break;
			case CAS_ORIZ:
				xymur = xyToAbs(x-1,y);
				if ( xymur < 0 || xymur >= rtileinfo.length )
					xymur = xyToAbs(x+1,y);
				if ( xymur >= 0 && xymur < rtileinfo.length &&
					 rtileinfo[xymur] != 59 &&
					 ( new File(dir+"oriz_tile"+i2i( rtileinfo[xymur] )+".gif") ).exists() )
					return rtileinfo[xymur];
				break;
		}
		
		return res;
	}

	Mappa(Image b,Options op)
	{
		background = b;
		// opts must not be null, because drawInterni reads it for every map.
		this.opts = op;
	}
	
	public boolean isOnWild()
	{
		return onWild;
	}
	
	public void setOnWild(boolean onWild)
	{
		this.onWild = onWild;
	}
}
