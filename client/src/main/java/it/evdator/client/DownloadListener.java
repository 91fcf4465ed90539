package it.evdator.client;

/**
 * Receives the outcome of a file download.
 */
public interface DownloadListener {

    /** called when a file has been downloaded or attempted download failed
    */
    public void downloadFinished(String localFile, boolean success);
}
