/**
 * Receives a module event as name, event, parameter and id.
 */
public interface ModuleListener {
	public void	moduleEvent(String module_name,
			String event_name,
			String event_param,
			String event_id);
}
