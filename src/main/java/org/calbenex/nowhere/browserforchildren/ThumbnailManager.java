/*
 * Fetches an image for a page URL on a background thread and hands the decoded Bitmap to a
 * listener, optionally keeping a PNG copy in the app cache directory. startDownloadImage fetches
 * the URL itself as an image, while startDownloadFaviconFromPage first asks PageDownloadManager
 * for the page's favicon URL and otherwise falls back to /favicon.ico at the page's origin.
 * enableCache must be called before isCached, getBitmapFromCache or a download if the cache file
 * is to be used. The listener is called on the worker thread, so setDownloadListener should come
 * before starting a download.
 */
package org.calbenex.nowhere.browserforchildren;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ThumbnailManager {
    private String url;
    private boolean cacheEnabled = false;
    private File file;
    private File tmpDir;
    private String cacheSeed;
    private DownloadListener listener;
    /**
     * Connect and read timeouts in milliseconds (15 s and 25 s), applied in actualDownloadThread.
     */
    private int timeout = 15000;
    private int sockettimeout = 25000;

    public interface DownloadListener {
        default void onDownloaded(Bitmap bitmap) {}
    }

    public ThumbnailManager(String url) {
        this.url = url;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void enableCache(String seed) {
        this.cacheEnabled = true;
        this.cacheSeed = seed;
        this.tmpDir = Config.INSTANCE.getCacheDir();
        // The cache key joins the URL's hashCode and the seed, so the same URL with a different
        // seed maps to a different file.
        String fileName = "thumbnail_" + url.hashCode() + "_" + seed;
        this.file = new File(tmpDir, fileName);
    }

    /**
     * Returns false until enableCache has set the cache file.
     */
    public boolean isCached() {
        if(cacheEnabled) {
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the file named by enableCache; BitmapFactory.decodeFile yields null when the file is
     * absent or not decodable.
     */
    public Bitmap getBitmapFromCache() {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void startDownloadFaviconFromPage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PageDownloadManager pageDownloadManager = new PageDownloadManager(url);
                pageDownloadManager.setDownloadListener(new PageDownloadManager.DownloadListener() {
                    @Override
                    public void onFaviconUrlFound(String url) {
                        Debug.local("Thumb onFaviconFound: " + url);
                        actualDownloadThread(url);
                    }

                    @Override
                    public void onFaviconNotFound() {
                        Debug.local("Thumb onFaviconNotFound, trying favicon");
                        try {
                            URL urloriginal = new URL(url);
                            String url = urloriginal.getProtocol() + "://" + urloriginal.getAuthority() + "/favicon.ico";
                            actualDownloadThread(url);
                        } catch (MalformedURLException e) {
                            Debug.local("IO Exception " + e.getLocalizedMessage());
                        }
                    }
                });
                pageDownloadManager.startDownload();
            }
        }).start();
    }

    public void startDownloadImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                actualDownloadThread(url);
            }
        }).start();

    }

    private void actualDownloadThread(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(sockettimeout);
            InputStream is = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            // A null bitmap (undecodable data) skips the cache write but is still passed to the
            // listener.
            if (cacheEnabled && bitmap != null) { //If cache enabled, write it to file
                OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.close();
            }
            listener.onDownloaded(bitmap);
        } catch (IOException e) {
            // On any IOException the listener is not called.
            Debug.local("Thumb IO Exception " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns null when opening or reading the connection fails.
     */
    private static Bitmap getBitmapFromUrl(URL url) {
        try {
            URLConnection connection = url.openConnection();
            InputStream is = connection.getInputStream();
            return BitmapFactory.decodeStream(is);
        } catch (IOException ignored) {
        }
        return null;
    }

}
