/*
 * Runs main-thread tasks on the AWT event dispatch thread, replacing any previously registered
 * manager.
 */
package it.evdator.client.awt;

import it.evdator.client.ThreadManager;

import java.awt.EventQueue;

public class AWTThreadManager extends ThreadManager {

    public AWTThreadManager() {
        ThreadManager.setThreadManager(this);
    }
    @Override
    protected void doRun(Runnable r) {
        EventQueue.invokeLater(r);
    }

}
