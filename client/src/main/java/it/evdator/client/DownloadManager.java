package it.evdator.client;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class DownloadManager {
    // maps local files being downloaded to Downloader
    private HashMap<String, Downloader> inProgress;
    private String resourceHost;

    public DownloadManager(String rh) {
        inProgress = new HashMap<String, Downloader>(20);
        resourceHost = rh;
    }

    public void setResourceHost(String rh) {
        resourceHost = rh;
    }

    /** starts downloading remote file into local file when it hasn't been downloaded yet
     *
     *  return true if the local file has already been downloaded
     */
    public boolean checkLocalAndDownload(String local, String remote,
            DownloadListener dl) {
        // check if it is being downloaded
        Downloader d = inProgress.get(local);
        // A file already downloading only gains another listener; a second thread is never started
        // for the same local file.
        if (d != null) {
            d.addListener(dl);
            // listener will be notified, as the other downloader was
            return false;
        }

        // check if it existed it before
        if (new File(local).exists()) {
            // file just exists, no need to download again
            return true;
        }

        // start downloading
        d = new Downloader(local, resourceHost, remote, dl, this);
        inProgress.put(local, d);
        d.start();
        return false;
    }

    /** called when download terminates
     */
    public void downloadCompleted(final String local,
            final List<DownloadListener> listeners, final boolean success) {
        // The map and the listeners are touched only on the main thread, so the download thread
        // never changes inProgress directly.
        ThreadManager.runInMainThread(new Runnable() {
            @Override
            public void run() {
                inProgress.remove(local);

                for (DownloadListener listener : listeners) {
                    listener.downloadFinished(local, success);
                }
            }
        });
    }
}
