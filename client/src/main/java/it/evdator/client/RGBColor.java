package it.evdator.client;

/**
 * A colour option as three 0-255 components, independent of the toolkit.
 */
public class RGBColor {
	/**
	 * Stored as given; nothing here clamps them to 0-255.
	 */
	public int r;
	public int g;
	public int b;

	public RGBColor(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}
}
