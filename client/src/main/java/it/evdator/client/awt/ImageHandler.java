/*
 * Loads images from local files for the AWT client and keeps decoded images in a shared,
 * size-bounded cache. getImage decodes on the calling thread. getImageAsync returns null on a
 * miss, starts a download through the download manager, and later decodes the file on a dedicated
 * daemon thread. The result is cached and handed to the waiting listener on the main thread. The
 * inProgress map links each pending file name to its single listener and is updated from
 * main-thread tasks, getImageAsync and downloadFinished.
 */
package it.evdator.client.awt;

import it.evdator.client.Cache;
import it.evdator.client.DownloadListener;
import it.evdator.client.DownloadManager;
import it.evdator.client.ErrLogger;
import it.evdator.client.ThreadManager;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

public class ImageHandler implements DownloadListener {

    private static ImageHandler instance = null;
    
    private Cache<BufferedImage> cache;
    private HashMap<String, AsyncImageListener> inProgress;
    private DownloadManager dlManager;
    
    private ImageReaderThread rt;
    
    /**
     * Decodes queued file names one at a time off the main thread; take blocks until a request
     * arrives.
     */
    private class ImageReaderThread extends Thread {
        
        private LinkedBlockingQueue<String> queue;
        
        public ImageReaderThread() {
            super("Image Reader Thread");
            queue = new LinkedBlockingQueue<String>();
            setDaemon(true);
        }

        public void enqueueRequest(String r) {
            queue.add(r);
        }

        @Override
        public void run() {
            while(true) {
                BufferedImage img;
                String name;
                try {
                    name = queue.take();
                } catch (InterruptedException e) {
                    continue;
                }
                img = loadImage(name);
                ThreadManager.runInMainThread(new Runnable() {
                    public void run() {
                        // A file that cannot be read drops the listener, as a failed download does.
                        if (img == null) {
                            inProgress.remove(name);
                            return;
                        }
                        // Entries are sized by the element count of the raster's data buffer.
                        cache.put(name, img, img.getRaster().getDataBuffer().getSize());
                        inProgress.remove(name).loadingFinished(name, img);
                    }
                });
            }
        }
    }


    private ImageHandler() {
        // Cache budget of 1024 * 1024, in the same units as the sizes passed to put.
        cache = new Cache<BufferedImage>(1024 * 1024);
        inProgress = new HashMap<String, AsyncImageListener>(20);
        rt = new ImageReaderThread();
        rt.start();
    }
    
    public void setDownloadManager(DownloadManager dlm) {
        dlManager = dlm;
    }
    
    private BufferedImage loadImage(String localname) {
        try {
            return ImageIO.read(new File(localname));
        } catch (IOException e) {
            ErrLogger.logerror(e);
            return null;
        }
    }
    

    /**
     * Returns a cached image at once, otherwise null. A second request for a name already pending
     * returns null without registering its listener, so only the first listener is called. When
     * checkLocalAndDownload returns true, the file is queued for decoding right away; otherwise
     * decoding waits for downloadFinished.
     */
    public Image getImageAsync(String localname, String urlname, AsyncImageListener l) {
        if (localname == null)
            return null;
        BufferedImage img = cache.get(localname);
        if (img != null)
            return img;
        if (urlname == null)
            return null;
        if (dlManager == null)
            return null;
        if (inProgress.get(localname) != null)
            return null;
        inProgress.put(localname, l);
        if (!dlManager.checkLocalAndDownload(localname, urlname, this))
            return null;
        rt.enqueueRequest(localname);
        return null;
    }

    public Image getImage(String localname) {
        if (localname == null)
            return null;
        BufferedImage img = cache.get(localname);
        if (img != null)
            return img;
        try {
            img = ImageIO.read(new File(localname));
        } catch (IOException e) {
            ErrLogger.logerror(e);
            return null;
        }
        // Images loaded synchronously go into the cache through putDontDiscard rather than put.
        cache.putDontDiscard(localname, img);
        return img;

    }

    @Override
    public void downloadFinished(String localname, boolean ok) {
        if (ok) {
            rt.enqueueRequest(localname);
        } else {
            inProgress.remove(localname);
        }
    }
    
    /**
     * Lazily creates the single instance, which also starts the reader thread.
     */
    public static ImageHandler getInstance() {
        if (instance == null) {
            instance = new ImageHandler();
        }
        return instance;    
    }
}
