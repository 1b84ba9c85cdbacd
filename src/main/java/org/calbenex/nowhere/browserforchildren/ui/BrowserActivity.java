/*
 * Shows one bookmark's page in a WebView and sends every resource request through the Filter,
 * answering blocked ones with an empty body. onCreate wires the toolbar buttons and picks the
 * start URL, taking saved state first and otherwise the bookmark id in the launch intent. It then
 * installs the WebViewClient and loads that URL. The client keeps currentUrl and the address text
 * in step with each page start, and onSaveInstanceState writes currentUrl back for the next
 * onCreate.
 */
package org.calbenex.nowhere.browserforchildren.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.ByteArrayInputStream;

import org.calbenex.nowhere.browserforchildren.App;
import org.calbenex.nowhere.browserforchildren.Debug;
import org.calbenex.nowhere.browserforchildren.Filter;
import org.calbenex.nowhere.browserforchildren.R;
import org.calbenex.nowhere.browserforchildren.entity.BookmarkEntity;
import org.calbenex.nowhere.browserforchildren.repository.BookmarksRepository;

public class BrowserActivity extends AppCompatActivity {

    private WebView webView;
    private WebViewClient webClient;
    private String currentUrl;      // last started URL, saved in onSaveInstanceState()
    /**
     * Shared Filter instance consulted for every intercepted request.
     */
    private Filter filter;
    private BookmarksRepository bookmarksRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.remote("Create " + getClass().getSimpleName());
        setContentView(R.layout.activity_browser);

        ImageButton but_back = findViewById(R.id.but_back);
        ImageButton but_forward = findViewById(R.id.but_forward);
        ImageButton but_reload = findViewById(R.id.but_reload);
        TextView txt_url = findViewById(R.id.txt_url);
        ImageButton but_bookmarks = findViewById(R.id.but_bookmarks);
        ImageButton but_menu = findViewById(R.id.but_menu);
        LinearProgressIndicator progressBar =  findViewById(R.id.progress);
        webView = findViewById(R.id.browser_webview);
        ImageButton but_zoom_in = findViewById(R.id.but_zoom_in);
        ImageButton but_zoom_out = findViewById(R.id.but_zoom_out);
        ImageButton but_info = findViewById(R.id.but_info);
        View menuButtons = findViewById(R.id.menuButtons);


        // Stays null when the intent has no bookmark id or no cached bookmark matches it; then
        // nothing loads unless saved state supplies a URL.
        String initialBrowserUrl = null;
        filter = Filter.getInstance();

        bookmarksRepository = BookmarksRepository.INSTANCE;

        but_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Debug.logEvent("USER_ACTION_Browser_Back");

                if (webView != null)
                    webView.goBack();
            }
        });

        but_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Debug.logEvent("USER_ACTION_Browser_Forward");

                if (webView != null)
                    webView.goForward();
            }
        });

        but_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Debug.logEvent("USER_ACTION_Browser_Reload");

                if (webView != null)
                    webView.reload();
            }
        });

        but_bookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Debug.logEvent("USER_ACTION_Browser_Bookmarks");
                // go back to the bookmarks by finishing this activity
                finish();
            }
        });

        // the menu is hidden
        menuButtons.setVisibility(View.GONE);
        but_menu.setVisibility(View.GONE);

        // Flips the panel between GONE and VISIBLE; any other visibility, such as INVISIBLE,
        // counts as shown and goes to GONE.
        but_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(menuButtons.getVisibility() == View.GONE)
                    menuButtons.setVisibility(View.VISIBLE);
                else
                    menuButtons.setVisibility(View.GONE);
            }
        });

        but_zoom_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Debug.logEvent("USER_ACTION_Browser_Zoom_In");

                webView.zoomIn();
            }
        });

        but_zoom_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Debug.logEvent("USER_ACTION_Browser_Zoom_Out");

                webView.zoomOut();
            }
        });

        but_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Debug.logEvent("USER_ACTION_Browser_Info");
            }
        });

        // Check for initial URL, as well as saved state URL
        Intent launchIntent = getIntent();
        App.debugIntent(launchIntent, false);
        String callerId = null;
        // Any exception from reading the extra or from the bookmark lookup is only logged and
        // leaves initialBrowserUrl null, so the activity opens with no page instead of crashing.
        try {
            callerId = launchIntent.getStringExtra("bookmarkId");
            BookmarkEntity bookmarkEntity = bookmarksRepository.getCachedBookmark(callerId);
            if (bookmarkEntity != null)
                initialBrowserUrl = bookmarkEntity.getUrl();
        }
        catch (Exception ex) {
            Debug.remote("Exception reading intent: " + ex.getLocalizedMessage());
        }

        // A saved URL wins over the bookmark's own URL: open bookmark URL A, follow a link to B,
        // rotate the screen, and the recreated activity loads B instead of A.
        if (savedInstanceState != null && savedInstanceState.getString("lastUrl") != null) {
            currentUrl = savedInstanceState.getString("lastUrl");
        }
        else
            currentUrl = initialBrowserUrl;

        // need a final String to be used in nested class
        final String callerIdFinal = callerId;

        // Installed only in the first-run block below; its callbacks share the progress bar, the
        // address field and currentUrl with onCreate.
        webClient = new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);

                progressBar.setVisibility(View.VISIBLE);

                Debug.remote("WebClient started loading page: " + url);

                txt_url.setText(url);

                // store current URL for onSaveInstanceState()
                currentUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // INVISIBLE hides the bar but keeps its layout space.
                progressBar.setVisibility(View.INVISIBLE);
                Debug.remote("WebClient finished loading page: " + url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                // Returning null lets the WebView fetch the request itself, with no filter check.
                if (webView == null) {
                    Debug.remote("WebClient error: loading page on a null webview");
                    return null;
                }

                String requestUrl = request.getUrl().toString();

                // update progress bar
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // shouldInterceptRequest runs on a WebView background thread, so the
                        // progress update is posted to the UI thread; the value is read when the
                        // Runnable runs, not when the request arrived.
                        progressBar.setProgress(view.getProgress());
                    }
                });

                // The bookmark id from the launch intent goes with each URL to the filter; after a
                // recreation it is read again from the same intent.
                if (filter.isUrlAllowed(requestUrl, callerIdFinal)) {

                    Debug.remote("  loading: " + requestUrl);

                    // super returns null, which lets the WebView load the allowed resource
                    // normally.
                    return super.shouldInterceptRequest(view, request);
                } else {

                    Debug.remote("  filtered: " + requestUrl);

                    // blocked requests get an empty response
                    return
                            new WebResourceResponse(
                                    "text/plain",
                                    "utf-8",
                                    new ByteArrayInputStream("".getBytes()));

                }
            }
        };

        // first run
        if(currentUrl != null) {
            // If neither saved state nor the bookmark gave a URL, no client is installed and the
            // WebView stays blank.
            Debug.remote("WebClient initiated (" + currentUrl + ")");
            // The client is set before loadUrl so the very first request already passes through
            // shouldInterceptRequest.
            webView.setWebViewClient(webClient);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(currentUrl);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores null when no page has started and no start URL was found; onCreate's null check
        // then falls back to the intent's bookmark URL.
        outState.putString("lastUrl", currentUrl);
    }
}
