/*
 * Holds one global manager that runs tasks on the main thread; the base doRun throws, so a
 * subclass such as AWTThreadManager must be installed before runInMainThread is called.
 */
package it.evdator.client;

public class ThreadManager {
    
    private static ThreadManager instance = null;
    
    public class NoThreadManagerError extends RuntimeException {}
    
    public ThreadManager() {
        if (instance == null) {
            ThreadManager.setThreadManager(this);
        }
    }
    
    public static void setThreadManager(ThreadManager t) {
        instance = t;
    }
    
    public static void runInMainThread(Runnable r) {
        if (instance == null) {
            new ThreadManager();
        }
        instance.doRun(r);
    }
    
    protected void doRun(Runnable r) {
        throw new NoThreadManagerError();
    }

}
