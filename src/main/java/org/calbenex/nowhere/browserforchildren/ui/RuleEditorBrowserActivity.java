/*
 * Lets a bookmark's rules be edited while its page runs. A WebView loads the bookmark URL, the
 * Filter checks every request, and each one is recorded in an AccessLogRepository as allowed or
 * filtered. RuleEditorViewModel exposes that log as live domain rows, which an observer sorts and
 * hands to RuleEditorListAdapter. Ticking a row adds the domain to the bookmark's allowed domains
 * in AllowedDomainRepository, and unticking removes it. Setup order matters: the repository goes
 * into the view model before the LiveData is fetched, and initially checked domains are seeded
 * before the list is built.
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
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.calbenex.nowhere.browserforchildren.App;
import org.calbenex.nowhere.browserforchildren.Debug;
import org.calbenex.nowhere.browserforchildren.Filter;
import org.calbenex.nowhere.browserforchildren.R;
import org.calbenex.nowhere.browserforchildren.data.AccessLogDomainEntity;
import org.calbenex.nowhere.browserforchildren.data.AccessLogRepository;
import org.calbenex.nowhere.browserforchildren.data.AllowedDomainRepository;
import org.calbenex.nowhere.browserforchildren.entity.BookmarkEntity;
import org.calbenex.nowhere.browserforchildren.repository.BookmarksRepository;

public class RuleEditorBrowserActivity extends AppCompatActivity {

    private WebView webView;
    private ListViewInsideScrollView listViewPageActivity;
    private WebViewClient webClient;
    private Filter filter;
    /**
     * One instance is shared by the view model, the reload handler and the web client, so the list
     * is built from the same log the client writes to.
     */
    private AccessLogRepository accessLogRepository;
    private AllowedDomainRepository allowedDomainRepository;
    private BookmarksRepository bookmarksRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.remote("Create " + getClass().getSimpleName());
        setContentView(R.layout.activity_rule_editor_browser);

        ImageButton backButton = findViewById(R.id.but_back);
        ImageButton forwardButton = findViewById(R.id.but_forward);
        ImageButton reloadButton = findViewById(R.id.but_reload);
        TextView txt_url = findViewById(R.id.txt_url);

        // Stays null if the intent has no bookmark id or no cached bookmark matches; then no page
        // is loaded, but the domain list is still set up.
        String urlToLoad = null;

        webView = findViewById(R.id.browser_webview);

        LinearProgressIndicator progressBar = findViewById(R.id.progress);

        MaterialToolbar toolbar = findViewById(R.id.my_toolbar);

        filter = Filter.getInstance();
        bookmarksRepository = BookmarksRepository.INSTANCE;
        accessLogRepository = new AccessLogRepository(false);
        allowedDomainRepository = AllowedDomainRepository.getInstance();

        // read the bookmark to load from the launch intent
        Intent launchIntent = getIntent();
        App.debugIntent(launchIntent, false);
        String callerId = null;
        // A failure here is only logged; urlToLoad remains null.
        try {
            callerId = launchIntent.getStringExtra("bookmarkId");
            BookmarkEntity bookmarkEntity = bookmarksRepository.getCachedBookmark(callerId);
            if (bookmarkEntity != null)
                urlToLoad = bookmarkEntity.getUrl();
        }
        catch (Exception ex) {
            Debug.remote("Exception reading intent: " + ex.getLocalizedMessage());
        }

        Debug.local("  parameter bookmarkId=" + callerId);

        // Setup for page navigation
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Debug.logEvent("USER_ACTION_Rule_Editor_Back");

                if (webView != null)
                    webView.goBack();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Debug.logEvent("USER_ACTION_Rule_Editor_Forward");

                if (webView != null)
                    webView.goForward();
            }
        });

        // need a final String to be used in nested class
        final String bookmarkIdFinal = callerId;

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Debug.logEvent("USER_ACTION_Rule_Editor_Reload");

                // clear access logs while preserving already allowed domains
                Set<String> allowedDomains = allowedDomainRepository.getAllowedDomainsOnly(bookmarkIdFinal);
                // Clearing runs before the reload, so entries logged afterwards come from the
                // reloaded page's requests.
                accessLogRepository.clearAccessLog(allowedDomains, false);

                if (webView != null)
                    webView.reload();
            }
        });

        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Debug.logEvent("USER_ACTION_Rule_Editor_Exit");

                RuleEditorBrowserActivity.this.finish();
            }
        });

        // Setup the live domains list
        RuleEditorViewModel viewModel = new ViewModelProvider(this).get(RuleEditorViewModel.class);
        // Must come before getLiveDomains, which reads the repository on its first call. The view
        // model outlives a screen rotation and keeps the LiveData it fetched first, so a recreated
        // activity's new repository is not used for the list.
        viewModel.setAccessLogRepository(accessLogRepository);
        LiveData<List<AccessLogDomainEntity>> liveDomains = viewModel.getLiveDomains();

        // get current allowed domains for this bookmarkId, set them as initially checked
        Set<String> allowedDomains = allowedDomainRepository.getAllowedDomainsOnly(callerId);
        // Seeds the log with the bookmark's currently allowed domains so their rows start ticked;
        // this happens before the adapter takes its first snapshot.
        accessLogRepository.addInitiallyCheckedDomains(allowedDomains, false);

        listViewPageActivity = findViewById(R.id.listPageActivity);

        // Starts from the LiveData's current value; the observer below swaps in each later list.
        RuleEditorListAdapter ruleEditorListAdapter = new RuleEditorListAdapter(liveDomains.getValue(), this);

        // Each tick or untick writes straight to the allowed domains of the bookmark this activity
        // was opened for.
        ruleEditorListAdapter.setCheckboxListener(new RuleEditorListAdapter.CheckboxListener() {
            @Override
            public void onCheckboxChanged(String domainName, boolean isChecked) {
                Debug.remote("  checked domain:" + domainName + " checked:" + isChecked);

                // add to or remove from the allowed domains for bookmarkId
                if(isChecked)
                    allowedDomainRepository.addAllowedDomain(bookmarkIdFinal, domainName);
                else
                    allowedDomainRepository.deleteAllowedDomain(bookmarkIdFinal, domainName);
            }
        });
        listViewPageActivity.setAdapter(ruleEditorListAdapter);

        // Observation is tied to this activity's lifecycle, so updates arrive on the main thread
        // only while it is started; the sort below reorders the emitted list in place, the same
        // list the LiveData holds.
        liveDomains.observe(this, new Observer<List<AccessLogDomainEntity>>() {
            @Override
            public void onChanged(List<AccessLogDomainEntity> domains) {

                // sort by the entities' natural order
                Collections.sort(domains);

                ruleEditorListAdapter.replaceData(domains);
                Debug.local("Showing listPageActivity items n=" + domains.size());
            }
        });

        // setup the webClient and finally start downloading the page
            webClient = new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    Debug.remote("WebClient finished loading page: " + url);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    super.onPageStarted(view, url, icon);

                    progressBar.setVisibility(View.VISIBLE);

                    Debug.remote("WebClient started loading page: " + url);
                    txt_url.setText(url);
                }

                // Runs on a WebView background thread for the main page and every subresource
                // alike, so UI and repository work is posted, and the return value decides what
                // the page receives.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                    if (webView == null) {
                        Debug.remote("WebClient error: loading page on a null webview");
                        // null lets the WebView load the request itself, with no filter check and
                        // no log entry.
                        return null;
                    }
                    
                    // update progress bar
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The progress is read when this Runnable runs on the UI thread, not
                            // when the request arrived.
                            progressBar.setProgress(view.getProgress());
                        }
                    });

                    String requestUrl = request.getUrl().toString();

                    // The same bookmark id serves the filter check here and the allowed-domain
                    // writes in the checkbox listener.
                    if (filter.isUrlAllowed(requestUrl, bookmarkIdFinal)) {

                        Debug.remote("  loading: " + requestUrl);

                        // record the allowed request on the webview's thread
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The second argument marks the request as filtered: false here,
                                // true in the blocked branch; the third is false in both.
                                accessLogRepository.addAccessLog(requestUrl, false, false);
                            }
                        });
                        // super returns null, so the WebView loads the allowed resource normally.
                        return super.shouldInterceptRequest(view, request);
                    } else {

                        Debug.remote("  filtered: " + requestUrl);

                        // record the filtered request on the webview's thread
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                accessLogRepository.addAccessLog(requestUrl, true, false);
                            }
                        });

                        // A blocked resource gets an empty text/plain body instead of its real
                        // content.
                        return
                                new WebResourceResponse(
                                        "text/plain",
                                        "utf-8",
                                        new ByteArrayInputStream("".getBytes()));

                    }
                }
            };

        // first run
        if(urlToLoad != null) {

            // Without a URL no client is installed, so nothing new is logged and the list shows
            // only what the repository already holds.
            Debug.remote("WebClient initiated (" + urlToLoad + ")");

            // Set before loadUrl so the first request already goes through the logging client.
            webView.setWebViewClient(webClient);

                // JavaScript is switched on only when a page is actually loaded.
                webView.getSettings().setJavaScriptEnabled(true);

            webView.loadUrl(urlToLoad);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
