/**
 * Callback that receives each MudEvent sent to a listener.
 */
public interface MudListener {
        public void mudEvent( MudEvent evt);
}
