/*
 * Fetches a page's HTML with Jsoup on a new background thread and reports one favicon URL, or that
 * none was found, to a listener. The listener must be set before startDownload, and its callbacks
 * run on that background thread, not the caller's.
 */
package org.calbenex.nowhere.browserforchildren;

import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/*
Downloads a favicon's url from source url.
 */
public class PageDownloadManager {
    String url;
    DownloadListener listener;

    public PageDownloadManager(String url){
        this.url  = url;
    }

    public void setDownloadListener(DownloadListener listener){
        this.listener = listener;
    }

    public void startDownload(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Document doc = Jsoup.connect(url).get();
                    // Links with rel "shortcut icon" are tried before plain "icon" links; the
                    // first non-empty href in either list wins and ends the thread.
                    Elements links = doc.head().select("link[rel=shortcut icon]");
                    for (Element link : links) {
                        String icon_url = link.attr("href"); // "http://example.com/"
                        Debug.local(" found icon url: " + icon_url);
                        if (!icon_url.equals("")){
                            if (icon_url.contains("http")){
                                listener.onFaviconUrlFound(icon_url);
                            } else {
                                URL local_url = new URL(url);
                                listener.onFaviconUrlFound(new URL(local_url, icon_url).toString());
                            }
                            return;
                        }
                    }
                    links = doc.head().select("link[rel=icon]");
                    for (Element link : links) {
                        String icon_url = link.attr("href"); // "http://example.com/"
                        Debug.local(" found icon url: " + icon_url);
                        if (!icon_url.equals("")){
                            if (icon_url.contains("http")){
                                listener.onFaviconUrlFound(icon_url);
                            } else {
                                URL local_url = new URL(url);
                                listener.onFaviconUrlFound(new URL(local_url, icon_url).toString());
                            }
                            return;
                        }
                    }

                    // Reached when neither selector gives a non-empty href, and after an
                    // exception below.
                    listener.onFaviconNotFound();
                } catch (Exception e) {
                    Debug.remote("  download exception " + e.getLocalizedMessage());
                    // With no listener set, a callback in the try block throws and ends up here,
                    // and this check stops a second throw.
                    if (listener != null) {
                        listener.onFaviconNotFound();
                    }
                }
            }
        }).start();
    }


    public interface DownloadListener {
        /**
         * Both callbacks default to no-ops, so an implementer overrides only the one it needs.
         */
        default void onFaviconUrlFound(String data) {
        }

        default void onFaviconNotFound() {
        }
    }
}
