/*
 * Runs a daemon thread that sends queued commands to the output stream one at a time. Each command
 * is encoded as UTF-8 with a trailing newline and passed through the output filters first. Callers
 * on other threads enqueue text and may pause sending with setWaiting. The thread waits on its own
 * monitor while the queue is empty or paused, and ends once the facade reports disconnected.
 * Before sending, slowdown may drop a command by level, repetition or chance, and commands queued
 * with writeOut are echoed locally after a successful write.
 */
package it.evdator.client;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class Writer extends Thread {

    private OutputStream os;
    /**
     * Pending commands in order; a leading &K marks those to echo locally.
     */
    private LinkedList<String> strings;
    private GuiFacade facade;
    private boolean waiting;
    /**
     * Last command sent and the time it was seen, used for repeat suppression in slowdown.
     */
    private String lastCommand;
    private long lastTimeStamp;
    private Random randGenerator;
    private List<OutputFilter> filters;
    private List<OutputFilter> filtersToRemove;

    public Writer(OutputStream os, GuiFacade facade) {
        super("Writer thread");
        this.os = os;
        this.facade = facade;
        strings = new LinkedList<String>();
        waiting = false;
        lastCommand = null;
        lastTimeStamp = 0;
        randGenerator = new Random();
        filters = new LinkedList<OutputFilter>();
        filtersToRemove = new LinkedList<OutputFilter>();
        
        setDaemon(true);

    }
    
    public synchronized void addFilter(OutputFilter f) {
        filters.add(f);
    }
    
    public void removeFilter(OutputFilter f) {
        synchronized (filtersToRemove) {
            filtersToRemove.add(f);
        }
    }
    
    /**
     * Prefixes the echo marker, which run strips before sending.
     */
    public synchronized void writeOut(String str) {
        strings.add("&K" + str);
        notify();
    }
    
    public synchronized void writeOutNoEcho(String str) {
        strings.add(str);
        notify();
    }

    private void writeToConsole(final String text) {
        ThreadManager.runInMainThread(new Runnable() {
            public void run() {
                facade.writeText(text); 
            }
        });
    }
    
    private void localEcho(final String text) {
        ThreadManager.runInMainThread(new Runnable() {
            public void run() {
                facade.localEcho(text); 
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
    
    /**
     * Notifies only on a change, so clearing the flag releases a writer paused in run.
     */
    public synchronized void setWaiting(boolean v) {
        if (waiting == v) return;
        waiting = v;
        notify();
    }
    
    public synchronized boolean isWaiting() {
        return waiting;
    }

    /**
     * Wakes the writer so it sees the disconnection and returns.
     */
    public synchronized void notifyDisconnected() {
        notify();
    }

    /**
     * Returns the command to send, or null to drop it. At levels 0 to 3, a trimmed command equal
     * to the last one (ignoring case) within 3000 ms is dropped. For example, nord at 0 ms and
     * NORD at 2000 ms drops the second. Because the timestamp is updated even for dropped
     * commands, another NORD at 4500 ms is dropped too.
     */
    private String slowdown(String s) {
        long curTime = System.currentTimeMillis();
        int level = facade.getLevel();

        if (level < 4 && level >= 0 && lastCommand != null) {
            s = s.trim();
            long diff = curTime - lastTimeStamp;
            if (s.equalsIgnoreCase(lastCommand) && diff < 3000) {
                s = null;
            } else {
                lastCommand = s;
            }
        } else {
            lastCommand = s;
        }

        lastTimeStamp = curTime;
        // Level 2 then drops about 2% of commands at random and level 1 about 9%; nothing is sent
        // while disconnected.
        if (facade.isConnected() && s != null) {
            if (level == 2) {
                if (randGenerator.nextFloat() <= 0.02) {
                    s = null;
                }
            } else if (level == 1) {
                if (randGenerator.nextFloat() <= 0.09) {
                    s = null;
                }
            }
        } else
            s = null;

        return s;
    }
    
    /**
     * Filters change buf in place; removals requested in the meantime are applied after the pass.
     */
    private synchronized void filter(byte[] buf) {
        for (OutputFilter f : filters) {
            f.filter(buf);
        }

        synchronized (filtersToRemove) {
            for (OutputFilter f : filtersToRemove) {
                filters.remove(f);
            }
            filtersToRemove.clear();
        }

    }

    public void run() {

        boolean local;

        while (true) {
            String curstring = null;

            synchronized (this) {
                try {
                    // Disconnection wins over pending commands: the loop stops waiting and the
                    // thread returns even if strings still has entries.
                    while ((strings.isEmpty() || waiting) && facade.isConnected())
                        wait();
                    if (!facade.isConnected())
                        return;
                    curstring = strings.poll();
                } catch (InterruptedException e) {
                }
            }

            local = curstring != null && curstring.startsWith("&K");
            if (local)
                curstring = curstring.substring(2);
            
            curstring = slowdown(curstring);
            if (curstring == null)
                continue;

            byte[] buf;
            try {
                buf = (curstring + '\n').getBytes("UTF8");
            } catch (UnsupportedEncodingException e1) {
                buf = (curstring + '\n').getBytes();
            }
            filter(buf);
            
            try {
                // The echo happens only after the bytes are written, so a failed write is not
                // shown as sent.
                os.write(buf);
                if (local)
                    localEcho(curstring);
            } catch (IOException e2) {
                writeToConsole("Errore in scrittura: " + e2.getMessage());
                ErrLogger.logerror(e2);
                disconnect();
                return;
            }
        } // while(true)
    }
}
