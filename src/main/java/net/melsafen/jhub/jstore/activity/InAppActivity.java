/*
 * Shows one purchasable item fetched from CloudApi and reports the outcome to the activity that
 * started it. The item is loaded only when onHint arrives and nothing is loaded yet.
 * ContentLoadTask fetches it and hands it to displayContent. For an unpaid item, displayContent
 * shows a buy button that opens BuyContentActivityInApp under request 14. For a paid item, it
 * shows an OK button with a five-second countdown that finishes on its own. The exits this class
 * triggers all end in finishWithResult. It packs response code 0 (paid) or 1 and the encrypted
 * item and account details into the result. The content field is read by both the UI thread and
 * the countdown thread.
 */
package net.melsafen.jhub.jstore.activity;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.log.LoggerFactory;
import net.melsafen.text.PersianText;
import net.melsafen.jhub.R;
import app.track.ViewTracker;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.view.ContentHeader;
import net.melsafen.jhub.service.CloudApi;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.AsyncLoader;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.MelsafenNativeTools;
import net.melsafen.jhub.util.SessionUtils;

/**
 * Shows an in-app purchase item and returns the purchase result to the caller.
 */
@Deprecated
public class InAppActivity extends Activity implements View.OnClickListener, HintListener {
    /**
     * Used only when requestContent fails.
     */
    static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("InAppActivity");

    /**
     * Supplies the billing token for the fetch, receives every activity result, and is refreshed
     * on each resume.
     */
    private ActivityResultHelper billing;
    private ContentLoadTask loadTask;

    Button okButton;
    Button buyButton;
    String session;
    private SonContent content;
    private Thread countdownThread;
    /**
     * Counts down from 5 and is written only by the countdown thread.
     */
    int countdown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        billing = new ActivityResultHelper(this);

        // Theme applied before super.onCreate and setContentView, so the layout is inflated with
        // it.
        setTheme(R.style.global_list);
        ThemedActivityHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inapp_activity);

        // Of the header controls, only the back button stays visible on this screen.
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.linUser).setVisibility(View.GONE);
        findViewById(R.id.btnSearch).setVisibility(View.GONE);
        findViewById(R.id.btnToggleFav).setVisibility(View.GONE);
        findViewById(R.id.btnSetting).setVisibility(View.GONE);
        findViewById(R.id.btnPropose).setVisibility(View.GONE);

        initViews();

        // The launching Intent must carry extras; otherwise getExtras() is null and this line
        // throws. The ticket is the key for the fetch and is sent back encrypted in the result.
        session = getIntent().getExtras().getString("PARAM_TICKET_IDENT");

        ViewTracker.trackView(this, this.getClass().getSimpleName());
    }

    protected void initViews() {

        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText(getString(R.string.inapp_buy_service));

        okButton = (Button) findViewById(R.id.btnOk);
        buyButton = (Button) findViewById(R.id.btnBuy);
        okButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);

        View btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPurchase();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the buy screen.
        refreshState();
    }

    private void displayContent() {

        if (content != null) {
            ContentHeader dialog = new ContentHeader(this);
            // Only these five subscription types get a reshaped title and a subscription subtitle.
            // Any other type, or a null type, shows the raw title.
            if (content.getType() != null && (content.getType().equals("Subscription_Day") ||
                    content.getType().equals("Subscription_Week") || content.getType().equals("Subscription_Month")
                    || content.getType().equals("Subscription_Year") ||
                    content.getType().equals("Subscription_Month_DayPay"))) {
                dialog.setTitle(PersianText.reshape(content.getTitle()));
                // The subtitle is built from up to four pieces. For example,
                // Subscription_Month_DayPay with renewable true gives the subscription word, the
                // type label, " with" plus the day-pay label, and " with renewable". A plain
                // renewable Subscription_Year drops the day-pay piece.
                dialog.setSubType(new StringBuilder().append(PersianText.reshape(getString(R.string.subscription))).append(" ").append
                        (GeneralUtil.getTypeLabel(this, content.getType())).append
                        (content.getType().equals("Subscription_Month_DayPay") ? (" " + getString(R.string.with) + " " +
                                getString(R.string.Subscription_Month_DayPay)) : "").append(content.getRenewable()
                        != null && content.getRenewable() ? (" " + getString(R.string.with) + " " + getString(R
                        .string.renewable)) : "").toString());

                if (content.getRenewable() != null && content.getRenewable()) {
                    // The "$" placeholder in the alert text is replaced by the type's detail text.
                    dialog.setAlert(getString(R.string.autorenewal_alert).replace("$",
                            GeneralUtil.getTypeDetail(this, content.getType())));
                }
            } else {
                dialog.setTitle(content.getTitle());
            }
            dialog.setAuthor(content.getProducerTitle());
            ((TextView) findViewById(R.id.contentPrice)).setText(ActivityUtils
                    .formatPrice(this, content));
            dialog.setDescription(content.getDescription());
            dialog.populateToView();

            // A paid item shows the OK button, the already-bought notice and the countdown. An
            // unpaid item shows only the buy button.
            if (content.getPaid()) {
                okButton.setVisibility(View.VISIBLE);
                findViewById(R.id.notify_already_bought).setVisibility(View.VISIBLE);
                buyButton.setVisibility(View.GONE);
                startCountdown();
            } else {
                okButton.setVisibility(View.GONE);
                findViewById(R.id.notify_already_bought).setVisibility(View.GONE);
                buyButton.setVisibility(View.VISIBLE);
            }

            findViewById(R.id.linContent).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the panel keeps its layout space while nothing is
            // loaded.
            findViewById(R.id.linContent).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns code 1 when nothing is loaded or the item is unpaid, and 0 only for a paid item.
     */
    public void finishPurchase() {
        if (countdownThread != null) {
            countdownThread.interrupt();
        }
        if (content == null || !content.getPaid())
            finishWithResult(1);
        else
            finishWithResult(0);
    }

    /**
     * Any earlier countdown is interrupted first, so a repeated displayContent restarts from 5
     * instead of running two timers.
     */
    private void startCountdown() {
        if (countdownThread != null) {
            countdownThread.interrupt();
        }
        countdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset inside the thread, so each new thread starts from 5 regardless of where an
                // interrupted one stopped.
                countdown = 5;
                do {
                    // The ticks show 5, 4, 3, 2 and 1. After the tick showing 1, countdown is 0,
                    // and the loop ends after that tick's sleep, about five seconds in total.
                    final int value = countdown--;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each tick shows the value taken before the decrement, so the label
                            // counts from 5 down to 1.
                            okButton.setText("بازگشت (" + PersianText.reshape(
                                    String.valueOf(value)
                            ) + ")");
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ign) {
                        // An interrupt during sleep ends the thread without finishing the
                        // activity. Thread.sleep clears the interrupt flag when it throws, so this
                        // return is what stops it.
                        return;
                    }
                } while (countdown > 0);
                // This check catches an interrupt that arrives outside sleep. content is re-read
                // because a return from the buy screen can clear it. finishWithResult is then
                // called from this background thread.
                if (!Thread.currentThread().isInterrupted() && content != null && content.getPaid()) {
                    finishWithResult(0);
                }
            }
        });
        countdownThread.start();
    }

    /**
     * Clears the current item and cancels any earlier task before starting a new one.
     */
    public void loadContent(final String ticket) {
        content = null;
        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new ContentLoadTask();
        loadTask.execute();
    }

    private class ContentLoadTask extends AsyncLoader<Void, Void, SonContent> {

        @Override
        protected SonContent fetchContent(Void... params) {
            CloudApi instance = CloudApi.getInstance();
            return instance.getContent(billing.getBillingToken(), session);
        }

        @Override
        protected void onContentLoaded(SonContent result) {
            // Skips view updates once the activity is finishing.
            if (!isFinishing()) {
                showProgress(false);
                content = result;
                displayContent();
            }
        }

        @Override
        protected void onContentError(SonContent result) {
            if (!isFinishing()) {
                showProgress(false);
                // Error code 120 shows the invalid-id dialog and returns code 1 when it is
                // dismissed. Any other error shows the retry strip instead.
                if (result.getErrorCode() == 120) {
                    DialogPal.showDialog(InAppActivity.this, getString(R.string
                                    .error), getString(R.string.invalid_buy_id),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finishWithResult(1);
                                }
                            });
                } else {
                    showRetry();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            InAppActivity.this.showProgress(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the task and the countdown, so neither calls back into the destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (countdownThread != null) {
            countdownThread.interrupt();
        }
        super.onDestroy();
    }

    private void requestContent() {
        try {
            // never taken; keeps the RemoteException handler valid
            if (false) {
                throw (RemoteException) null;
            }
            // Progress is shown here and again in onPreExecute. showProgress can be called from
            // any thread because it posts through runOnUiThread.
            showProgress(true);
            loadContent(session);
        } catch (RemoteException ex) {
            showProgress(false);
            logger.error("send", ex);
            DialogPal.showDialog(InAppActivity.this, getString(R.string
                            .error), getString(R.string.error_downloading),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finishWithResult(1);
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        billing.handleResult(requestCode, resultCode);
        // resultCode 0 is Activity.RESULT_CANCELED, so a cancelled request 9800 ends this screen
        // with code 1.
        if (requestCode == 9800 && resultCode == 0) {
            finishWithResult(1);
        }
        // Whatever the buy screen returns, request 14 drops the item and hides the panel. content
        // is then null, so the next onHint fetches it again.
        if (requestCode == 14) {
            content = null;
            displayContent();
        }
    }

    @Override
    public void onHint(String message) {
        // Fetches only while nothing is loaded, so repeated hints don't start duplicate loads.
        if (content == null) {
            requestContent();
        }
    }

    public void showRetry() {
        setRetryVisible(true);
        // A new listener replaces the previous one each time the strip is shown.
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setRetryVisible(false);
                requestContent();
            }
        });
    }

    private void setRetryVisible(boolean visible) {
        GeneralUtil.setVisibility(findViewById(R.id.linRetryStrip), visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The result is set first, so the default back handling finishes with it in place.
        finishPurchase();
        super.onBackPressed();
    }

    /**
     * Every extra is passed through MelsafenNativeTools.encryptForDrm. The title, author and cost
     * are added whenever an item is loaded. The description is added only if present. The purchase
     * token is added only for code 0 and comes from getShortDesc.
     */
    public void finishWithResult(int resultCode) {
        if (countdownThread != null) {
            countdownThread.interrupt();
        }
        Intent intentResult = new Intent();
        intentResult.putExtra("RESPONSE_CODE", resultCode);
        intentResult.putExtra("PARAM_TICKET_IDENT", MelsafenNativeTools.encryptForDrm(session));
        if (content != null) {
            intentResult.putExtra("PARAM_ITEM_TITLE", MelsafenNativeTools.encryptForDrm(content.getTitle()));
            intentResult.putExtra("PARAM_ITEM_AUTHOR", MelsafenNativeTools.encryptForDrm(content.getProducerTitle()));
            // The loaded item must have a non-null cost here, or toString throws.
            intentResult.putExtra("PARAM_ITEM_COST", MelsafenNativeTools.encryptForDrm(content.getCost().toString()));
            if (content.getDescription() != null)
                intentResult.putExtra("PARAM_ITEM_DESCRIPTION", MelsafenNativeTools.encryptForDrm(content.getDescription()));

            if (resultCode == 0) {
                if (content.getShortDesc() != null)
                    intentResult.putExtra("PARAM_PURCHASE_TOKEN", MelsafenNativeTools.encryptForDrm(content.getShortDesc()));
            }
        }
        Account account = SessionUtils.getAccount();
        if (account != null) {
            String accountName = account.name;
            if (accountName != null) {
                intentResult.putExtra("PARAM_USER_NAME", MelsafenNativeTools.encryptForDrm(accountName));
            }
        }

        // Always RESULT_OK; the caller reads the real outcome from RESPONSE_CODE.
        setResult(Activity.RESULT_OK, intentResult);

        finish();
    }

    public void showProgress(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressOnscreen).setVisibility(
                        visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void refreshState() {
        billing.refresh();
    }

    @Override
    public void onClick(View v) {
        // OK does nothing unless the item is loaded and paid. The buy button sends the item to the
        // buy screen under request 14, which onActivityResult handles.
        if (v.equals(okButton)) {
            if (content != null && content.getPaid()) {
                finishWithResult(0);
            }
        } else if (v.equals(buyButton)) {
            Intent i = new Intent(this, BuyContentActivityInApp.class);
            i.putExtra("PARAM_CONTENT", content);
            startActivityForResult(i, 14);
        }
    }
}
