/*
 * Shows one web page, whose address and title come from intent extras, in an embedded WebView with
 * JavaScript on and caching off. The inner client shows a progress indicator from page start to
 * page finish. If the main page fails to load, the client hides the web view and shows a retry
 * strip. Tapping the strip or a restored connection reloads the same stored url. A tapped link
 * stays in the view only when it points at the current page's host; other hosts, and the header
 * button, hand the address to an external viewer.
 */
package net.melsafen.jhub.jstore.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.util.GeneralUtil;

public class PostWebViewActivity extends BaseActivity implements ConnectionListener, View.OnClickListener {

    /**
     * Set once in onCreate from the "url" extra and reused by every reload; it stays null when the
     * intent carries no extras.
     */
    private String url;
    private WebView webView;

    /**
     * The retry strip reads its error code from a SonSuccess, so a fresh one is built to carry the
     * given code; null is passed when the strip is only being hidden.
     */
    private void showRetry(boolean show, Integer errorCode) {
        SonSuccess success = new SonSuccess();
        success.setErrorCode(errorCode);
        GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, success);
    }

    private void initWebView() {

        webView = (WebView) findViewById(R.id.web);

        webView.getSettings().setJavaScriptEnabled(true);
        // Caching is switched off here and the existing cache is wiped below, so every load,
        // retries included, goes to the network.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSupportZoom(false);
        webView.clearCache(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        // The client is set before any loadUrl call, so the first page already reports progress
        // and errors to this activity.
        webView.setWebViewClient(new PostWebViewClient());

    }

    private class PostWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressVisible(false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setProgressVisible(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only failures of the page itself count; a broken image or script on a page that
            // otherwise loaded leaves the view shown.
            if (request.isForMainFrame()) {
                setProgressVisible(false);
                showError(98);
                webView.setVisibility(View.INVISIBLE);
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // From Android M the request-based overload above receives errors, so this older
            // callback acts only below M, which gives each failure one error path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                setProgressVisible(false);
                showError(98);
                webView.setVisibility(View.INVISIBLE);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        // Same-host links stay in the web view, other hosts open externally
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                Uri host = Uri.parse(view.getUrl());
                if (host.getHost().equals(request.getUrl().getHost())) {
                    webView.loadUrl(request.getUrl().toString());
                } else {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setData(request.getUrl());
                    startActivity(it);
                }
            } catch (Exception e) {
                return true;
            }

            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Applies the same host rule as the request-based overload, for versions that call
            // this String form; the target host is parsed from the raw url.
            try {
                Uri host = Uri.parse(view.getUrl());
                if (host.getHost().equals(Uri.parse(url).getHost())) {
                    webView.loadUrl(url);
                } else {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setData(Uri.parse(url));
                    startActivity(it);
                }
            } catch (Exception e) {
                return true;
            }
            return true;
        }
    }

    @Override
    public void onConnectionRestored() {
        // An error made the view invisible, so it is shown again before the stored url is
        // reloaded.
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    public void setProgressVisible(boolean visible) {
        findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showError(int errorCode) {
        showRetry(true, errorCode);
        // A new listener replaces the old one on each error, so repeated failures never stack
        // handlers; the tap hides the strip and reloads.
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRetry(false, null);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the external button is routed here, and onCreate wires it up only when extras
        // exist.
        if (v.getId() == R.id.btnExternal) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.global);
        ThemedActivityHelper.setTranslucentStatus(this);
        setContentView(R.layout.activity_web_view);

        Bundle extras = getIntent().getExtras();

        initWebView();
        // Without extras, the title, the external button and the load are all skipped, leaving an
        // empty page with only the back button.
        if (extras != null) {
            url = extras.getString("url");
            ((TextView) findViewById(R.id.textTitle)).setText(extras.getString("title"));

            AppCompatImageButton btn = (AppCompatImageButton) findViewById(R.id.btnExternal);
            btn.setOnClickListener(this);
            btn.setVisibility(View.VISIBLE);

            webView.loadUrl(url);
        }

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


}
