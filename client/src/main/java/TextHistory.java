import java.util.LinkedList;

/**
 * Undo/redo stack: back holds older states, forward newer ones, current the one shown.
 */
public class TextHistory {
	private LinkedList<TextStatus> back = new LinkedList<TextStatus>();
	private LinkedList<TextStatus> forward = new LinkedList<TextStatus>();
	private TextStatus current;

	public void newChange(TextStatus change) {
		if ( current != null )
			//no, seno` se lo passo di nuovo me lo mangio! (chiamare forward/back per rifare quest'oggetto)
			back.addFirst(current);
		// Forward is not cleared, so redo still works after a new change.
		current = change;
	}

	public TextStatus back() {
		if ( ! back.isEmpty() ) {
			// Needs a current; if back is called before any change, null is pushed.
			forward.addFirst(current);
			current = back.removeFirst();
			return current;
		}
		return null;
	}


	public TextStatus forward() {
		if ( ! forward.isEmpty() ) {
			back.addFirst(current);
			current = forward.removeFirst();
			return current;
		}
		return null;
	}
}
