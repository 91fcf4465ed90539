/*
 * Fetches one file over HTTP on its own thread and saves it to a local path. The constructor
 * records the first listener and addListener may add more. run opens the remote path on the host,
 * streams it into a .part file and renames that file onto the local path. It then reports success
 * or failure, with the listener list, through the manager's downloadCompleted, which notifies
 * every listener.
 */
package it.evdator.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

public class Downloader extends Thread {
    private String localfile;
    private String remote;
    private String host;
    private LinkedList<DownloadListener> listeners;
    private DownloadManager manager;

    public Downloader(String localfile, String host, String remote,
            DownloadListener dl, DownloadManager manager) {
        this.localfile = localfile;
        this.remote = remote;
        this.host = host;
        this.listeners = new LinkedList<DownloadListener>();
        this.listeners.add(dl);
        this.manager = manager;
        // Two below normal priority and a daemon, so the download yields to other threads and does
        // not keep the JVM running.
        setPriority(NORM_PRIORITY - 2);
        setDaemon(true);
    }

    /**
     * Listeners are compared by identity, so a listener added twice is notified once.
     */
    public void addListener(DownloadListener dl) {
        for (DownloadListener current : listeners) {
            if (current == dl)
                return;
        }
        listeners.add(dl);
    }

    @Override
    public void run() {
        InputStream is = null;
        try {
            // No port is given, so the protocol's default port is used.
            URL url = new URL("http", host, remote);
            is = url.openStream();
        } catch (Exception e) {
            ErrLogger.logerror("Impossibile scaricare il file " + remote + ": "
                    + e);
            manager.downloadCompleted(localfile, listeners, false);
            return;
        }

        FileOutputStream fos = null;
        try {
            // Writing to a .part file first means the local path appears only after a complete
            // transfer. This matters because DownloadManager treats an existing local file as
            // already downloaded.
            String savefile = localfile + ".part";
            fos = new FileOutputStream(savefile);
            byte[] buffer = new byte[128 * 1024];

            int read = 0;
            // read returns -1 at end of stream, which ends the loop; a zero-length read writes
            // nothing.
            while (read > -1) {
                read = is.read(buffer);
                if (read > 0)
                    fos.write(buffer, 0, read);
            }
            fos.close();
            File from = new File(savefile);
            File to = new File(localfile);
            // If the rename fails, the partial file is deleted and the failure is reported through
            // the IOException path below.
            if (!from.renameTo(to)) {
                from.delete();
                throw new IOException(String.format(
                        "Impossibile rinominare \"%s\" in \"%s\"", savefile,
                        localfile));
            }
        } catch (IOException e) {
            ErrLogger.logerror("Impossibile scaricare il file " + remote + ": "
                    + e);
            manager.downloadCompleted(localfile, listeners, false);
            return;
        } finally {
            try {
                // is is set at this point, because a failed open returned earlier.
                is.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }

        // notifies
        manager.downloadCompleted(localfile, listeners, true);
    }
}
