/*
 * Declares the calls the client makes on its user interface. They cover writing text with colour
 * and font, setting directions, the clock, map and mob data, links and modules, opening and
 * cancelling an editor, drawing mobs, objects and icons, status values, titles and descriptions,
 * showing images and playing audio. The interface also carries a flag for server UTF-8 support,
 * connection control and the user's level. Implementations supply all behaviour.
 */
package it.evdator.client;

public interface GuiFacade {
	// output
	public void writeText(String text);
	public void setColor(char colore);
	public void setFont(FontType type, FontStyle style, int size);
	public void clearScreen();
	// setting variables methods
	public void setDirections(int exi, int exi_attr, int exi_spells, int exi_spells_attr, int ndirexi, int nobjexi);
	public void setClock(char sunstat);
	public void toggleButtonsMap(boolean showmap);
	public void setGod();
	public void toggleEcho(boolean echoStatus);
	public void repeatLastDesc();
	public void localEcho(String text);
	public void setMapData(byte[] theMap);
	public void setMobMapData(byte[] theMobs);
	public void setLogged();
	public void doRecode();	
	// ulink & link
	public void writeLink(String cmd, String text);
	public void writeUlink(String link, String text);
	public void modStop(String flags);
	public void modCmd(String flags, String cmd);
	/**
	 * Two module overloads: one takes a label between the flags and the command, the other takes
	 * only flags and a command.
	 */
	public void module(String flags, String label, String cmd);
	public void module(String flage, String command);
	// editor
	public void openEditor(int editorId, String editorTitle, String editorFlags, boolean replace);
	public void cancelEditor();
	// update & draw icons
	public void writeMob(int xPos, int yPos, int level, String name, String icon, String cmd);
	public void writeObj(int xPos, int yPos, int level, String name, String icon, String cmd);
	public void writeActiveIcon(int direction, String icon);
	public void writeIcon(String icon);
	// status & prompt
	public void setStatus(int h, int hmax, int m, int mmax, int you, int youmax);
	// ToC methods
	public void writeTitle(String title);
	public void writeDescription(String desc);
	// image
	public void displayImage(String fileName);
	public void displayImageGamma(String fileName, int xPos, int yPos, int gamma);
	public void displayCEImage(String fileName);
	public void setEmail(String email);
	// play audio file
	public void playAudio(String fileToPlay);
	// stop continuous background audio file
	public void stopMusic();
	// notify that input data was used
	public void dataParsed();
	
	/**
	 * Setter and getter for whether the server supports UTF-8.
	 */
	public void setServerSupportsUTF8(boolean u);
	public boolean doesServerSupportUTF8();
	
	public void connect();
	public void disconnect();
	public boolean isConnected();
	public int getLevel();
}
