import it.evdator.client.awt.ImageHandler;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

// Canvas che visualizza un'immagine, centrata o scalata.

public class Immagine extends Canvas {
	private Image img;	// Quella da visualizzare.
	private int w, h;	// L'altezza e la larghezza dell'immagine.

	//Per la correzione Gamma.
	boolean gamma=false; // agire sulla correzione di gamma.
	private int map[];
	private MemoryImageSource src;

	Immagine() {}

	@Override
	public void paint(Graphics g) {
		clear(g);
		if (img!=null) {
			// Larger images are stretched to the canvas size without keeping the aspect ratio.
			// Smaller ones are centered.
			if (w>(getSize()).width || h>(getSize()).height) {
				g.drawImage(img,0,0,(getSize()).width, (getSize()).height, this);
			} else {
				// l'immagine piu' piccola del canvas: la centro.
				int temp1 = ((getSize()).width - w)/2;
				int temp2 = ((getSize()).height - h)/2;
				g.drawImage(img, temp1, temp2, this);
			}
		}
	}
	// L'update chiama paint, che a sua volta chiama il clear.
	@Override
	public void update(Graphics g) {
		// Skips the default background clear before paint, since paint clears the canvas itself.
		paint(g);
	}
	public void setImage(String imm) {
		setImage(ImageHandler.getInstance().getImage(imm));
	}
	public void setImage(Image i) {
		if (i==null) img=null;
		else {
			img=i;
			w=img.getWidth(this);
			h=img.getHeight(this);
		}
		repaint();

	}
	public void setImage(Image i, int r, int g, int b) {
		// The colour factors apply only when gamma is true. Otherwise the image is shown
		// unchanged.
		if (gamma) {
			i=gamma(i,r,g,b);
		}
		setImage(i);
	}
	// clear e' public: cancella il canvas col colore dato.
	public void clear(Graphics g, Color c) {
		g.setColor(c);
		g.fillRect(0,0,(getSize()).width, (getSize()).height);
	}
	public void clear(Graphics g) {
		clear(g, Color.black);
	}
	public Image gamma(Image i, int f, int g, int b) {
		if (i==null) return null;
		int w=-1,h=-1;
		while ((w=i.getWidth(this)) ==-1) {
		}
		while ((h=i.getHeight(this)) ==-1) {
		}

		map=new int[w*h];
		PixelGrabber p=new PixelGrabber(i,0,0,w,h,map,0,w);
		boolean picture=false;
		while (!picture) {
			try {
			picture=p.grabPixels();
			// An aborted or failed grab is not retried: the picture is shown untinted.
			if(!picture) return i;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return i;
			}
		}
		src=new MemoryImageSource(w,h,map,0,w);
		java.awt.Image  result=null;
		result=createImage(src);
		for (int l=0; l<w*h; l++) {
			int r=(map[l] & 0x00FF0000)>>16;
			// Factors are in 128ths: 128 keeps a channel, 192 turns 100 into 150, and results
			// above 255 are clamped.
			r=(r*f)>>7;
			if(r>255) r=255;
			int gr=(map[l] & 0x0000FF00)>>8;
			gr=(gr*g)>>7;
			if(gr>255) gr=255;
			int bl=(map[l] & 0x000000FF);
			bl=(bl*b)>>7;
			if(bl>255) bl=255;

			// Alpha is forced to opaque.
			map[l]=0xFF000000+(r<<16)+(gr<<8)+bl;
		}
		return result;
	}
}
