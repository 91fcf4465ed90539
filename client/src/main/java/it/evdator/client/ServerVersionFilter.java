/*
 * Input filter that waits for a server version banner in received data and records whether it
 * advertises UTF-8 support. If it does not, the filter installs an accent-converting output filter
 * on the writer. It then removes itself, so it acts once.
 */
package it.evdator.client;

public class ServerVersionFilter extends InputFilter {

    private GuiFacade facade;
    private Writer writer;

    public ServerVersionFilter(GuiFacade f, Writer writer) {
        facade = f;
        this.writer = writer;
    }

    @Override
    public void filter(Reader reader, byte[] buf, int len) {
        int pos;
        if ((pos = indexOf(buf, "ersione", 0, len)) < 0) {
            return;
        }

        boolean supportsUTF8 = indexOf(buf, " TG++ ", pos, len) > 0;
        facade.setServerSupportsUTF8(supportsUTF8);
        if (!supportsUTF8)
            writer.addFilter(new AccentOutputFilter());
        
        reader.removeFilter(this);
    }

}
