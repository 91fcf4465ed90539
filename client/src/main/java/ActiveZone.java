/*
 * Represents a rectangular sensitive area with corners (sx,sy) and (ex,ey). It carries either one
 * or two URLs or a list of commands for a context menu. Callers shift it vertically with scroll
 * and test points against it with hit or below.
 */
import java.util.Vector;

/**
 * La classe rappresenta una zona sensibile per l'host
 */
public class ActiveZone {

	private String url;
	private String url2;

	/* coordinate dell'area sensibile*/
	private int sx,sy,ex,ey;

        private Vector<String> cmds;

	public ActiveZone(String url,int sx,int sy,int ex,int ey) {
		this.url=url;
		this.sx=sx;
		this.sy=sy;
		this.ex=ex;
		this.ey=ey;
	}
	
	public ActiveZone(String url,String url2,int sx,int sy,int ex,int ey) {
	  this(url,sx,sy,ex,ey);
	  this.url2=url2;
	}


	public ActiveZone(Vector<String> cmds,int sx,int sy,int ex,int ey) {
	        this.cmds=cmds;
		this.sx=sx;
		this.sy=sy;
		this.ex=ex;
		this.ey=ey;
	}

	public boolean isMenuIcon()
	{
	      // Only the Vector constructor sets cmds, so only zones built that way count as menu
	      // icons.
	      return (cmds != null);
	}

	public void scroll(int yScroll) {
		sy += yScroll;
		ey += yScroll;
	}

	public boolean hit(int x,int y) {
	  // All four bounds are inclusive, so a zone from (0,0) to (10,10) is hit at x=10, y=10.
	  return 	(x>=sx && x<=ex && y>=sy && y<=ey);
	}

        public boolean below(int y) {
	        return (ey<y && sy<y);
        }

	public String getUrl() {
		return url;
	}
	public String getSndUrl() {
		return url2;
	}
	public MenuContestuale getMenu() {
		if( isMenuIcon() )
			return new MenuContestuale(cmds);
		return null;
	}
} // ActiveZone
