/**
 * Pairs a text snapshot with a caret position; neither changes after construction.
 */
public class TextStatus {
	private String text;
	private int carpos;
	
	public TextStatus(String text, int pos) {
		this.text = text;
		carpos = pos;
	}
	
	public String getText() {
		return text;
	}
	
	public int getCaretPos() {
		return carpos;
	}
}
