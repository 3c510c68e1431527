/*
 * Runs a bank-card purchase in a WebView as a chain of network steps. After an auth token arrives
 * or the connection returns, FactorRequestTask asks ApiService for a payment factor for the item
 * named in the intent extras. GatewayRequestTask then fetches the gateway parameters for that
 * factorId, and postToGateway posts a form to the gateway URL. factorId is the shared state that
 * marks progress: while it is null, token and connectivity callbacks request a factor, and once it
 * is set, retries go straight to the gateway step. PaymentWebViewClient tracks page loads, shows
 * an address bar for https pages and closes the screen when a page containing /empty.html starts
 * loading or the return URL is reached.
 */
package net.melsafen.jhub.jstore.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonFactor;
import net.melsafen.jhub.json.SonIPG;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;

public class BuyBankWebActivity extends BaseActivity implements AuthTokenListener, ConnectionListener {
    LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("BuyBankWebActivity");
    /**
     * Supplies the auth token read by both tasks. retryPayment restarts its authentication, and
     * onActivityResult forwards results to it.
     */
    protected AuthTokenFetcher paymentHelper;
    /**
     * Registered in onResume and unregistered in onPause, so connectivity callbacks arrive only
     * while the screen is in the foreground.
     */
    ConnectivityWatcher lifecycleHelper;

    private WebView webView;
    private Long itemId;
    private String itemType;
    /**
     * Null until FactorRequestTask succeeds. It is then sent as ResNum in the gateway form and
     * used to fetch the gateway parameters.
     */
    private Long factorId;
    private String cellNumber;
    private String developerPayload;
    private Integer delayPayment;
    private String sellerAppPackageName;

    /**
     * At most one task is referenced here. Starting a new request cancels the previous one first.
     */
    private SonSuccessTask<Void, Void, ? extends SonSuccess> runningTask;

    private void postToGateway(SonIPG ipg) {
        // Only the return URL is URL-encoded, and the other values are inserted as they are.
        // Locale.US keeps the %d amount in ASCII digits, so an amount of 150000 becomes
        // Amount=150000.
        String data = String.format(Locale.US, "language=fa&TerminalId=%s&Amount=%d&ResNum=%s&RedirectURL=%s&CellNumber=%s",
                ipg.getMerchantId(), ipg.getAmount(), factorId, URLEncoder.encode(ipg.getReturnUrl()), cellNumber);
        // postUrl sends the form bytes as a POST body, so the gateway page loads with these fields
        // rather than a query string.
        webView.postUrl(ipg.getGatewayUrl(), data.getBytes());
    }

    private void showRetryStrip(boolean show, SonSuccess s) {
        GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, s);
    }

    private void requestGateway() {
        showRetryStrip(false, null);
        if (runningTask != null) {
            runningTask.cancel(true);
        }
        runningTask = new GatewayRequestTask();
        runningTask.execute();
    }

    /**
     * Sets up the WebView: JavaScript on, no caching, password saving off and cache cleared. It
     * appends the market id and version code to the user agent. If the package lookup fails, the
     * default user agent stays and only a warning is logged.
     */
    private void initWebView() {
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.buy);
        findViewById(R.id.linUrl).setVisibility(View.INVISIBLE);

        webView = (WebView) findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(2/*LOAD_NO_CACHE*/);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSupportZoom(false);
        webView.clearCache(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setWebViewClient(new PaymentWebViewClient());
        try {
            PackageInfo myInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "JHub/" + getString(R.string.marketId) + "/" + myInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            log.warn("failed to get package info!!");
        }
    }

    private void requestFactor() {
        showRetryStrip(false, null);
        if (runningTask != null) {
            runningTask.cancel(true);
        }
        runningTask = new FactorRequestTask();
        runningTask.execute();
    }

    @Override
    public void onConnectionRestored() {
        // A restored connection starts a factor request only if none has succeeded yet, so a
        // reconnect after the factor exists does not restart the flow.
        if(factorId == null) {
            requestFactor();
        }
    }

    @Override
    public void onTokenReceived(String token) {
        // Like onConnectionRestored, a new token only triggers the first factor request.
        if(factorId == null) {
            requestFactor();
        }
    }

    private class FactorRequestTask extends SonSuccessTask<Void, Void, SonFactor> {
        @Override
        protected void onWarnings(List<String> messages) {
        }

        @Override
        protected SonFactor doInBackground(Void... params) {
            // Runs in the background with the token read at call time and the payment method fixed
            // to BANK. delayPayment and developerPayload stay null when their extras were absent.
            return ApiService.getInstance().getPaymentFactor(paymentHelper.getAuthToken(), itemId, itemType, sellerAppPackageName, "BANK", developerPayload, delayPayment);
        }

        /**
         * Unlike GatewayRequestTask, any non-null error detail, even an empty one, takes the
         * dialog path, and dismissing that dialog finishes the activity.
         */
        @Override
        protected void onFailure(SonFactor o) {
            if (BuyBankWebActivity.this.isFinishing()) {
                return;
            }
            setProgressVisible(false);
            if (o.getErrorDetail() != null) {
                DialogPal.showMultiLineAlert(BuyBankWebActivity.this, getString(R.string.error), o.getErrorDetail(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                showRetry(o);
            }
        }

        @Override
        protected void onSuccess(SonFactor o) {
            if (BuyBankWebActivity.this.isFinishing()) {
                return;
            }
            setProgressVisible(false);
            // The factor id must be stored before requestGateway, because GatewayRequestTask reads
            // factorId in the background.
            factorId = o.getFactorId();
            requestGateway();
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }


    private class GatewayRequestTask extends SonSuccessTask<Void, Void, SonIPG> {
        @Override
        protected void onWarnings(List<String> messages) {
        }

        @Override
        protected SonIPG doInBackground(Void... params) {
            return ApiService.getInstance().getIpg(factorId, paymentHelper.getAuthToken());
        }

        @Override
        protected void onFailure(SonIPG o) {
            if (BuyBankWebActivity.this.isFinishing()) {
                return;
            }
            // If there is no error detail, the progress indicator is hidden and the retry
            // strip is shown.
            if (o.getErrorDetail() != null && !o.getErrorDetail().isEmpty()) {
                DialogPal.showAlert(BuyBankWebActivity.this, getString(R.string.error), o.getErrorDetail(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                showRetry(o);
            }
            setProgressVisible(false);
        }

        @Override
        protected void onSuccess(SonIPG o) {
            if (BuyBankWebActivity.this.isFinishing()) {
                return;
            }
            setProgressVisible(false);
            postToGateway(o);
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

    private class PaymentWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressVisible(false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Matches /empty.html anywhere in the URL. It finishes with RESULT_OK without calling
            // super or showing progress.
            if (url.contains("/empty.html")) {
                setResult(RESULT_OK);
                finish();
            } else {
                try {
                    // The address bar is built only for https URLs. Other schemes hide it and drop
                    // its click handler. A URISyntaxException skips the bar update, but progress
                    // is still shown.
                    URI uri = new URI(url);

                    StringBuilder sb = new StringBuilder();

                    final String scheme = uri.getScheme();
                    final String host = uri.getHost();
                    if (scheme.equals("https")) {
                        sb.append("<font color=\"#0b8043\">" + scheme + "://</font>");
                        sb.append("<font color=\"#000000\">" + uri.getHost() + "</font>");
                        sb.append("<font color=\"#9f9f9f\">" + uri.getPath() + "</font>");

                        ((TextView) findViewById(R.id.textUrl)).setText(Html.fromHtml(sb.toString()));
                        findViewById(R.id.linUrl).setVisibility(View.VISIBLE);
                        findViewById(R.id.linUrlClick).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Tapping the bar shows the page certificate's text under the host
                                // name, and only when the WebView has a certificate.
                                if (webView.getCertificate() != null) {
                                    DialogPal.showAlert(BuyBankWebActivity.this, host, webView.getCertificate().toString(), null);
                                }
                            }
                        });

                    } else {
                        findViewById(R.id.linUrl).setVisibility(View.INVISIBLE);
                        findViewById(R.id.linUrlClick).setOnClickListener(null);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                setProgressVisible(true);
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        /**
         * Defers to WebViewClient, whose default cancels a load that hits an SSL error.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Both overloads treat a URL containing the return marker the same way: they finish the
         * activity and return true so the WebView does not load it. Any other URL loads normally.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.contains("parshub://return")) {
                finish();
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("parshub://return")) {
                finish();
                return true;
            }
            return false;
        }
    }

    /**
     * Tapping the strip hides it and resumes at the failed step. It requests the gateway when a
     * factor exists and restarts authentication otherwise.
     */
    public void showRetry(SonSuccess result) {
        showRetryStrip(true, result);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                if (factorId != null) {
                    requestGateway();
                } else {
                    retryPayment();
                }
            }
        });
    }

    public void setProgressVisible(boolean visible) {
        findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void retryPayment() {
        paymentHelper.startAuthentication();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed on so the auth helper can finish the flow it started from this activity.
        paymentHelper.onActivityResult(requestCode, resultCode);
    }

    @Override
    public void onBackPressed() {
        // Closes the activity without walking back through the WebView history.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both helpers are created before super.onCreate.
        paymentHelper = new AuthTokenFetcher(this);
        lifecycleHelper = new ConnectivityWatcher(this);
        super.onCreate(savedInstanceState);
        setTheme(R.style.global);
        // The three extras are optional. When an extra is absent, its field stays null.
        if (getIntent().hasExtra("developerPayload")) {
            developerPayload = getIntent().getStringExtra("developerPayload");
        }
        if (getIntent().hasExtra("delayPayment")) {
            delayPayment = getIntent().getIntExtra("delayPayment", 0);
        }
        if (getIntent().hasExtra("sellerAppPackageName")) {
            sellerAppPackageName = getIntent().getStringExtra("sellerAppPackageName");
        }

        ThemedActivityHelper.setTranslucentStatus(this);
        setContentView(R.layout.buy_credit_web);
        // itemId becomes -1 when the extra is missing.
        itemId = getIntent().getLongExtra("PARAM_ITEM_ID", -1);
        itemType = getIntent().getStringExtra("PARAM_TYPE");
        cellNumber = getIntent().getStringExtra("PARAM_CELL_NUMBER");
        initWebView();
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleHelper.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.register(this);
        // Authentication restarts on every resume. A factor is still requested only while factorId
        // is null.
        retryPayment();
    }
}
