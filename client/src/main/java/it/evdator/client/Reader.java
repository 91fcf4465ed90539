/*
 * Runs a daemon thread that reads bytes from the input stream into a growable buffer and passes
 * them through the input filters. It then hands the buffered bytes to the parser on the main
 * thread and blocks until the parser reports how many bytes it consumed. Unconsumed bytes stay at
 * the start of the buffer, and the next read appends after them, so buffer and pos are shared by
 * this thread and the main thread. The object's monitor and the dataRead flag order that handoff.
 * End of stream or a read error disconnects through the facade on the main thread.
 */
package it.evdator.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

public class Reader extends Thread {

    /**
     * Initial buffer size and the step for growth: the buffer doubles from 4096 to 8192, 16384 and
     * then 32768 bytes.
     */
    private static final int BUFSIZE = 0x1000;
    /**
     * Once the buffer reaches this size, a full buffer the parser cannot consume is discarded
     * instead of grown.
     */
    private static final int MAXBUFSIZE = 0x8000;

    private InputStream is;
    private Parser parser;
    private byte[] buffer;
    /**
     * Count of valid bytes at the start of buffer; the next read writes at this offset.
     */
    private int pos;
    /**
     * Set by notifyDataRead and cleared by run, so the reader resumes only after the parser has
     * actually run.
     */
    private boolean dataRead;
    private List<InputFilter> filters;
    private List<InputFilter> filtersToRemove;
    private GuiFacade facade;
    
    /**
     * Posts the parse to the main thread; the parser returns the number of bytes it consumed, and
     * notifyDataRead uses that to shift the rest and wake this thread.
     */
    private void callParser(final int size) {
        ThreadManager.runInMainThread(new Runnable() {
            public void run() {
                int ret = parser.parse(buffer, size);
                notifyDataRead(ret);
            }
        });
    }
    
    private void disconnect() {
        ThreadManager.runInMainThread(new Runnable() {
            public void run() {
                facade.disconnect();
            }
        });
    }

    public Reader(InputStream is, Parser parser, GuiFacade facade) {
        super("Reader thread");
        this.parser = parser;
        this.is = is;
        this.facade = facade;
        buffer = new byte[BUFSIZE];
        pos = 0;
        dataRead = false;
        filters = new LinkedList<InputFilter>();
        filtersToRemove = new LinkedList<InputFilter>();
        setDaemon(true);
    }

    public synchronized void addFilter(InputFilter f) {
        filters.add(f);
    }
    
    /**
     * Removal is deferred to the end of the current filter pass, so a filter may remove itself
     * from inside its own filter call without disturbing the iteration in run.
     */
    public void removeFilter(InputFilter f) {
        synchronized (filtersToRemove) {
            filtersToRemove.add(f);
        }
    }
    
    /**
     * Encodes as UTF-8, falling back to the platform default charset if that encoding is
     * unavailable.
     */
    public int insertIntoBuffer(String str, int startPos) {
        byte[] b;
        try {
            b = str.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            b = str.getBytes();
        }
        return insertIntoBuffer(b, startPos);
    }

    /**
     * Inserts b at startPos and shifts the bytes in startPos..pos right by b.length. For example,
     * with pos 10, startPos 4 and three bytes, old bytes 4..9 move to 7..12, b fills 4..6 and pos
     * becomes 13. When the buffer is too small it is replaced by one exactly newPos long.
     */
    public int insertIntoBuffer(byte[] b, int startPos) {
        int len = b.length;
        int newPos = Math.max(pos + len, startPos + len);
        int newLen = newPos;

        if (newLen > buffer.length) {
            byte[] newBuff = new byte[newLen];
            System.arraycopy(buffer, 0, newBuff, 0, startPos);
            if (pos > startPos)
                System.arraycopy(buffer, startPos, newBuff, startPos + len, pos - startPos);
            buffer = newBuff;
        } else if (pos > startPos)
            System.arraycopy(buffer, startPos, buffer, startPos + len, pos - startPos);
        System.arraycopy(b, 0, buffer, startPos, len);

        pos = newPos;
        return pos; // nuovo limite
    }

    private void enlargeBuffer() {
        int oldlen = buffer.length;

        // At the cap, resetting pos drops the buffered data so reading can continue.
        if (oldlen >= MAXBUFSIZE) {
            pos = 0;
            return;
        }

        // Doubles the length in whole BUFSIZE steps, so 4096 becomes 8192.
        int newlen = (((oldlen / BUFSIZE) * 2) * BUFSIZE);
        byte[] buff = new byte[newlen];
        System.arraycopy(buffer, 0, buff, 0, oldlen);
        buffer = buff;
    }

    /**
     * Runs on the main thread after parsing and removes the sz consumed bytes from the front. For
     * example, pos 100 and sz 60 leave 40 bytes, moved from 60..99 to 0..39. If nothing was
     * consumed and the buffer is full, it grows instead, so the next read has room.
     */
    public synchronized void notifyDataRead(int sz) {
        pos -= sz;
        if ((sz == 0) && (pos == buffer.length)) {
            enlargeBuffer();
        } else if (pos > 0) {
            System.arraycopy(buffer, sz, buffer, 0, pos);
        }
        if (pos < 0)
            pos = 0;

        dataRead = true;
        // Wakes run, which waits on this monitor in the synchronized block after callParser.
        notify();
    }

    public void run() {
        int sz;

        try {
            while (true) {
                sz = is.read(buffer, pos, buffer.length - pos);
                if (sz < 0) {
                    disconnect();
                    return;
                }

                pos += sz;
                // Each filter sees all buffered data up to pos, including bytes left over from
                // earlier reads.
                for (InputFilter f : filters) {
                    f.filter(this, buffer, pos);
                }
                synchronized (filtersToRemove) {
                    for (InputFilter f : filtersToRemove) {
                        filters.remove(f);
                    }
                    filtersToRemove.clear();
                }
                
                
                // wait releases the monitor so the posted parse can enter the synchronized
                // notifyDataRead; looping on dataRead absorbs wakeups that do not come from it.
                synchronized (this) {
                    callParser(pos);
                    try {
                        while (!dataRead) {
                            wait();
                        }
                    } catch (InterruptedException ignore) {
                    }
                    dataRead = false;
                }
            }
        } catch (IOException e) {
            // If the facade already reports disconnected, the error ends the thread silently.
            // Otherwise the error text is appended after the buffered data and parsed so the user
            // sees it, then logged, and the connection is dropped.
            if (facade.isConnected()) {
                String errstr = "\nErrore in ricezione: " + e.getMessage() + "\n";
                int newPos = insertIntoBuffer(errstr, pos);
                callParser(newPos);
                ErrLogger.logerror(e);
                disconnect();
            }
        }

    }
}
