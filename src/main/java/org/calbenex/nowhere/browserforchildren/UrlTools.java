/*
 * Fetches web resources over HTTP and parses URLs out of text. Each retrying download resets the
 * stop flag and calls a single-attempt worker that streams the response into a file or a string.
 * After a failure it pauses 1 s and tries again. A stop() call from another thread makes the
 * worker abort at its next chunk or line with EXCEPTION_CANCELLED_BY_USER. Debug text goes to the
 * replaceable Hooks, and the static helpers resolve redirects by hand, pull URLs out of text with
 * a regex and reduce a URL to its host.
 */
package org.calbenex.nowhere.browserforchildren;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlTools {
    /**
     * Both constants serve as IOException messages, so callers tell a cancellation from a 403 by
     * comparing getMessage() with them.
     */
    public static final String EXCEPTION_CANCELLED_BY_USER = "UrlTools.exception.cancelled.by.user";
    public static final String EXCEPTION_NO_PERMISSION = "UrlTools.exception.no.permission";

    /**
     * volatile so that a stop() made on another thread is seen by the read loops running on the
     * downloading thread.
     */
    private volatile boolean stop;
    /**
     * Sent as the User-Agent on every download request; getFinalRedirectedUrl sets no User-Agent.
     */
    public final String default_user_agent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.110 Safari/537.36";

    /**
     * Starts as a no-op implementation, so hook calls need no null check; setHooks must not be
     * given null, or the next hook call throws a NullPointerException.
     */
    private Hooks hooks = new Hooks() {};

    /**
     * Both hooks default to doing nothing, so an implementation overrides only the ones it needs.
     */
    public interface Hooks {
        default void debugHook(String msg) {}
        default void debugRemoteHook(String msg) {}
    }

    public UrlTools() {
        init();
    }

    public void setHooks(Hooks hooks) {
        this.hooks = hooks;
    }

    /**
     * Only sets the flag: a running download notices it after its current buffer or line, and the
     * next retrying call clears it again through init().
     */
    public void stop() {
        this.stop = true;
    }

    /**
     * Called at the start of each retrying download, so a stop() made before that call is
     * forgotten; the single-attempt string download does not call it, so a flag left set cancels
     * that download after its first line.
     */
    private void init() {
        this.stop = false;
    }

    /**
     * Single attempt that returns true only for a 2xx status, and false for 400 or more without
     * creating the file. A status below 400 outside 200 to 299 still has its body written to
     * output, yet the result is false.
     */
    private boolean downloadUrlToFile(String url, File output) throws IOException {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setReadTimeout(15000);
        c.setConnectTimeout(15000);
        c.setRequestMethod("GET");
        c.setRequestProperty("User-Agent", default_user_agent);
        c.setDoInput(true);
        c.connect();

        // A status of 400 or more has no body to copy: getInputStream() would throw.
        if (c.getResponseCode() >= 400) {
            hooks.debugHook("    downloadUrlToFile() response=" + c.getResponseCode() + " url=" + url);
            c.disconnect();
            return false;
        }

        InputStream is = new BufferedInputStream(c.getInputStream());
        FileOutputStream os = new FileOutputStream(output);
        int sz = 0;
        byte[] buffer = new byte[4096];

        // read returns -1 at end of stream, which ends the loop; the stop check follows each
        // write, so a cancelled download leaves the bytes written so far in output.
        while ((sz = is.read(buffer)) > 0) {
            os.write(buffer, 0, sz);

            if (stop) {
                os.close();
                is.close();
                c.disconnect();
                throw new IOException(EXCEPTION_CANCELLED_BY_USER);
            }
        }
        os.close();

        // Asked again only for the log and the result; the connection keeps the status it read
        // earlier.
        int responseCode = c.getResponseCode();
        is.close();
        c.disconnect();

        hooks.debugHook("    downloadUrlToFile() response=" + responseCode + " url=" + url);

        if (responseCode >= 200 && responseCode < 300) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes at most retries attempts, pausing 1 s between them. If retries is 0 or less, no
     * request is made and the result is false. Example: with retries=3 and two failed attempts,
     * the third attempt runs and reports 2 retries on success. An InterruptedIOException (which
     * includes timeouts), or any failure after stop(), is rethrown at once and not retried.
     */
    public boolean downloadUrlToFile(String url, File output, int retries) throws IOException {
        init();

        int retriesLeft = retries;
        while (retriesLeft > 0) {
            try {
                boolean rc = downloadUrlToFile(url, output);

                // retriesLeft below retries means at least one attempt failed, so only a download
                // that needed retries reports to debugRemoteHook.
                if (retriesLeft < retries) {
                    hooks.debugRemoteHook("Download_file_needed_retries=" + (retries - retriesLeft));
                }

                return rc;
            } catch (IOException e) {
                if (e instanceof InterruptedIOException || stop) {
                    // Interrupted and stopped downloads are not retried
                    throw e;
                } else {
                    // The decrement happens before the test: with retries=1 the first failure is
                    // thrown at once, with no pause.
                    if (--retriesLeft == 0) {
                        hooks.debugHook("    downloadUrlToFile() throwing=" + e.toString() + " url=" + url);
                        throw e;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e2) {
                            // Interrupted while pausing: no more attempts, and the thread stays
                            // interrupted.
                            Thread.currentThread().interrupt();
                            throw e;
                        }
                    }
                }
            }
        }

        // Reached only when retries is 0 or less.
        return false;
    }

    /**
     * Single attempt in which authType is the HTTP method. Header entries are set after the
     * User-Agent, so an entry named User-Agent replaces the default. A 403 becomes
     * EXCEPTION_NO_PERMISSION, and other statuses of 400 or more are logged with header names
     * only.
     */
    public String downloadUrlToString(String url, List<Map.Entry<String,String>> authHeaders, String authType) throws IOException {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setReadTimeout(15000);
        c.setConnectTimeout(15000);
        c.setRequestMethod(authType);
        c.setRequestProperty("User-Agent", default_user_agent);
        for (Map.Entry<String, String> entry : authHeaders) {
            c.setRequestProperty(entry.getKey(), entry.getValue());
        }
        c.setDoInput(true);
        c.connect();

        int responseCode = c.getResponseCode();

        // This IOException is neither interrupted nor raised after stop(), so the retrying wrapper
        // retries a 403 like any other failure while stop is unset.
        if (responseCode == 403) {
            c.disconnect();
            throw new IOException(EXCEPTION_NO_PERMISSION);
        } else if (responseCode >= 400) {
            hooks.debugHook("    downloadUrlToString() response=" + responseCode + " url=" + url + " auth=" + headerNames(authHeaders));
        } else {
            hooks.debugHook("    downloadUrlToString() response=" + responseCode + " url=" + url);
        }

        InputStream is = c.getInputStream();
        // Decodes as UTF-8 whatever charset the response declares.
        BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder total = new StringBuilder();
        String line;

        while ((line = r.readLine()) != null) {
            // readLine drops each line ending, so "a\r\nb" comes back as "a\nb\n": every line, the
            // last included, ends with one "\n", and an empty body gives "".
            total.append(line + "\n");

            if (stop) {
                is.close();
                c.disconnect();
                throw new IOException(EXCEPTION_CANCELLED_BY_USER);
            }
        }

        is.close();
        c.disconnect();

        return total.toString();
    }

    /**
     * Uses the same retry scheme as the file download, where retries is the total number of
     * attempts; with retries of 0 or less it returns "" without making a request.
     */
    public String downloadUrlToString(String url, int retries, List<Map.Entry<String, String>> authHeaders, String authType) throws IOException {
        init();

        int retriesLeft = retries;
        while (retriesLeft > 0) {
            try {
                String rc = downloadUrlToString(url, authHeaders, authType);

                if (retriesLeft < retries) {
                    hooks.debugRemoteHook("Download_string_needed_retries=" + (retries - retriesLeft));
                }

                return rc;
            } catch (IOException e) {
                if (e instanceof InterruptedIOException || stop) {
                    // Interrupted and stopped downloads are not retried
                    throw e;
                } else {
                    if (--retriesLeft == 0) {
                        hooks.debugHook("    downloadUrlToString() throwing=" + e.toString() + " url=" + url + " auth=" + headerNames(authHeaders));
                        throw e;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e2) {
                            // Interrupted while pausing: no more attempts, and the thread stays
                            // interrupted.
                            Thread.currentThread().interrupt();
                            throw e;
                        }
                    }
                }
            }
        }

        return "";
    }

    /**
     * Plain GET with no extra headers.
     */
    public String downloadUrlToString(String url, int retries) throws IOException {
        return downloadUrlToString(url, retries, new ArrayList<Map.Entry<String, String>>(), "GET");
    }

    /* Only the header names are logged, their values may hold credentials */
    private static List<String> headerNames(List<Map.Entry<String, String>> headers) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, String> entry : headers) {
            names.add(entry.getKey());
        }
        return names;
    }

    /**
     * Follows redirects by hand, one request per hop and at most 20 hops, and returns the last
     * Location seen, resolved against the URL that gave it. A 3xx response without Location stops
     * at the current URL. On any exception, it returns the URL reached so far, or the input if no
     * hop succeeded.
     */
    public static String getFinalRedirectedUrl(String url) {
        HttpURLConnection connection;
        String finalUrl = url;
        int hops = 0;

        try {
            /* Follow redirects one by one until a non-redirect response */
            do {
                connection = (HttpURLConnection) new URL(url)
                        .openConnection();
                // Without this the connection would follow redirects itself, and the 3xx status
                // and Location header would never be seen here.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode >= 300 && responseCode < 400) {
                    String redirectedUrl = connection.getHeaderField("Location");
                    if (null == redirectedUrl) {
                        break;
                    }
                    connection.disconnect();
                    finalUrl = new URL(new URL(url), redirectedUrl).toString();
                    url = finalUrl;
                } else {
                    break;
                }
            } while (connection.getResponseCode() != HttpURLConnection.HTTP_OK && ++hops < 20);

            connection.disconnect();
        } catch (Exception e) {
            // Failures are printed and not rethrown, and finalUrl keeps the last URL reached.
            e.printStackTrace();
        }

        return finalUrl;
    }

    public static List<String> extractUrls(String input)
    {
        List<String> result = new ArrayList<String>();

        Pattern p = Pattern.compile(
                "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+\\-=\\\\\\.&]*)",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find()) {
            String url = input.substring(m.start(0), m.end(0));
            result.add(url);
        }

        return result;
    }

    /**
     * Returns null, not an empty string, when input holds no URL.
     */
    public static String extractFirstUrl(String input) {
        /* Only return the first URL */

        List<String> result = extractUrls(input);

        if (result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    public static String getDomainName(String url) {
        try {
            URI uri = new URI(url);
            String domain = uri.getHost();
            return domain.startsWith("www.") ? domain.substring(4) : domain;
        } catch (Exception e) {
            return "";
        }
    }
}
