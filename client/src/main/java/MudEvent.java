import java.util.EventObject;

/**
 * An action raised by a client widget: the kind of action ("azione", "comando", ...) and its
 * parameters.
 */
public class MudEvent extends EventObject {
	private String action;
	private String parameters;

	/**
	 * Both strings are stored as given, without checks; source is the object raising the event.
	 */
	public MudEvent(Object source, String action, String parameters) {
		super(source);
		this.action = action;
		this.parameters = parameters;
	}

	public String getAction() {
		return action;
	}

	public String getParameters() {
		return parameters;
	}
}
