/*
 * Runs the in-app purchase screen for one content item passed in the launching Intent, offering
 * payment by bank gateway, wallet credit, Daric, USSD call or MTN. On resume and on connectivity
 * change it refreshes state: with a signed-in account it asks the session helper for a token,
 * otherwise it loads only the payment methods, and onStateChanged starts a chain of ItemListTask,
 * SignUpTask and PaymentMethodsTask that ends in showPaymentMethods. A purchase first creates a
 * factor through FactorTask, whose id and the chosen paymentType are kept in fields and then pick
 * a second task or a USSD call, while bank payment hands off to a web activity. Every start method
 * cancels the task held in currentTask before replacing it, so there is one current network task.
 * Returns from the sign-in and coupon screens, and a cancelled MTN verification, clear accountInfo
 * so it is fetched again; any other returned result closes the screen.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.LoggerFactory;
import net.melsafen.text.PersianText;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonFactor;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonPaymentMethods;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.view.AccountInfoView;
import net.melsafen.jhub.service.CloudApi;
import app.track.ViewTracker;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.AsyncLoader;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.SessionUtils;
import net.melsafen.jhub.util.TelUtils;

public class BuyContentActivityInApp extends Activity implements View.OnClickListener, HintListener, ConnectivityListener {

    /**
     * Supplies the token for every CloudApi call and receives each activity result before this
     * class decides whether to finish.
     */
    protected ActivityResultHelper session;
    protected ThemedActivityHelper pageHelper;
    ConnectivityReceiver networkListener;

    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger(BuyContentActivityInApp.class.getSimpleName());

    /**
     * Read from the PARAM_CONTENT extra in initViews; nearly every method reads its id, cost, type
     * or uuid, so it must be present in the launching Intent.
     */
    protected SonContent content;
    /**
     * Null means the account is not loaded or was invalidated by onActivityResult; onStateChanged
     * only starts the item check while it is null, and showPaymentMethods switches between the
     * sign-in and account sections on it.
     */
    protected SonSign accountInfo;
    /**
     * The server's list of allowed method names (USSD, DARIC, MTN, IPG, WALLET) for this content;
     * each button's visibility depends on whether its name is in the list.
     */
    protected SonPaymentMethods paymentMethods;

    protected View buyByBankButton;
    protected View buyByParsehubButton;
    protected View buyByDarikButton;
    protected View buyByUssdButton;
    protected View buyByMtnButton;
    protected View rechargeButton;

    /**
     * Set by FactorTask on success and then sent by the credit, Daric and MTN payment tasks and
     * used as the USSD code, so those tasks must run only after a factor exists.
     */
    protected Long factorId;
    /**
     * Set by startPurchase and read later by onFactorLoaded to pick the next step, and by the
     * factor retry dialog to request the same kind of factor again.
     */
    protected String paymentType;
    /**
     * Fixed item kind sent with the factor, payment and bank requests.
     */
    protected String contentType = "CONTENT";

    /**
     * Optional value from the launching Intent, forwarded unchanged to the factor request, the
     * bank page and the MTN verification screen.
     */
    protected String developerPayload;

    /**
     * The single slot for the running request; starting any task cancels the previous occupant so
     * a stale response does not race with the new one.
     */
    private AsyncLoader<Void, Void, ? extends SonSuccess> currentTask;

    @Override
    public void onCreate(Bundle b) {
        // The helpers are built and the theme applied before super.onCreate and setContentView, so
        // the theme is in place before the layout is inflated.
        pageHelper = new ThemedActivityHelper(this);
        session = new ActivityResultHelper(this);
        networkListener = new ConnectivityReceiver(this);
        initHelpers();

        super.onCreate(b);

        // The payload is optional; without the extra the field stays null and the bank request
        // simply omits it.
        if (getIntent().hasExtra("developerPayload")) {
            developerPayload = getIntent().getExtras().getString("developerPayload");
        }

        setContentView(getLayoutId());

        // initViews uses findViewById, so it has to come after setContentView.
        initViews();
        ViewTracker.trackView(this, getClass().getSimpleName());
    }

    protected int getLayoutId() {
        return R.layout.buy_content_activity_inapp;
    }

    protected void initViews() {
        TextView tv = (TextView) findViewById(R.id.textTitle);
        tv.setText(getString(R.string.buy));

        // The content must be read here, before onResume, because refreshPurchaseState and every
        // later task depend on it.
        content = (SonContent) getIntent().getExtras().getSerializable("PARAM_CONTENT");
        setupBackButton();

        buyByBankButton = findViewById(R.id.btnBuyByBank);
        buyByParsehubButton = findViewById(R.id.btnBuyByParsehub);
        buyByDarikButton = findViewById(R.id.btnBuyByDarik);
        rechargeButton = findViewById(R.id.btnRecharge);
        buyByUssdButton = findViewById(R.id.btnBuyByUssd);
        buyByMtnButton = findViewById(R.id.btnBuyByMTN);

        buyByBankButton.setOnClickListener(this);
        buyByParsehubButton.setOnClickListener(this);
        buyByDarikButton.setOnClickListener(this);
        rechargeButton.setOnClickListener(this);
        buyByUssdButton.setOnClickListener(this);
        buyByMtnButton.setOnClickListener(this);
        // The header stays transparent until showPaymentMethods or checkAppVersion gives it the
        // section background once methods are known.
        findViewById(R.id.linTitleAndAccountInfo).setBackgroundResource(R.drawable.transaparent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration here is paired with unregistration in onPause, so connectivity callbacks
        // arrive only while the screen is visible; refreshing on every resume also reloads state
        // after returning from another screen.
        networkListener.register(this);

        refreshPurchaseState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        networkListener.unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Cancelling the running request before leaving keeps its callbacks from updating a
        // closing screen.
        if (currentTask != null)
            currentTask.cancel(true);

        super.onBackPressed();
    }

    public void initHelpers() {
        pageHelper.applyTheme();
    }

    public void setupBackButton() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        pageHelper.setupHeader();
    }

    @Override
    public void onClick(View v) {
        // Recharging by coupon is allowed without an account; every other button needs one.
        if (v.equals(rechargeButton)) {
            startCouponChoice();
        } else {
            // Without an account the MTN button goes straight to MTN verification, while all other
            // payment buttons send the user to sign in first. When signed in, the MTN button pays
            // only if the account already has a verified MTN number, otherwise it also opens
            // verification.
            if (SessionUtils.getCurrentAccount() == null) {
                if (v.equals(buyByMtnButton))
                    startMtnVerify();
                else
                    startSignIn();

                return;
            }

            // Bank payment skips the factor step; wallet, Daric and USSD go through startPurchase
            // with their method name.
            if (v.equals(buyByBankButton))
                startBankPurchase();
            else if (v.equals(buyByParsehubButton))
                startPurchase("CREDIT");
            else if (v.equals(buyByDarikButton)) {
                // Daric cost is a tenth of the price: for a cost of 50000 the account needs 5000
                // Daric, so a balance of 4000 shows this dialog with both numbers instead of
                // buying.
                if (accountInfo.getDericCredit() < content.getCost() / 10) {
                    // The listener passed with the get-Daric label opens the bundled Daric help
                    // page in HelpActivity.
                    DialogPal.showChoiceDialog(this, getString(R.string.buy),
                            getString(R.string.current_darik_balance) + " " + PersianText.localize(String.valueOf(accountInfo.getDericCredit()))
                                    + " " + getString(R.string.is) + "\r\n" + getString(R.string.for_buy_this_title) + " "
                                    + PersianText.localize(String.valueOf((content.getCost() / 10)))
                                    + " " + getString(R.string.darik) + " " + getString(R.string.you_need) + "\r\n"
                                    + PersianText.localize(getString(R.string.one_daric_one_toman )) , getString(R.string.get_darik), getString(R.string.ok), new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Intent intent = new Intent(BuyContentActivityInApp.this, HelpActivity.class);
                                    intent.putExtra("PARAM_TITLE", getString(R.string.darik));
                                    intent.putExtra("PARAM_ASSET_RES", "html/about_darik.html");
                                    startActivity(intent);
                                }
                            }, null);
                } else {
                    startPurchase("DARIC");
                }
            }
            else if (v.equals(buyByUssdButton))
                startPurchase("USSD");
            else if (v.equals(buyByMtnButton))
                if(accountInfo != null && accountInfo.getMtnVerify() != null  && accountInfo.getMtnVerify() && accountInfo.getMtnNum() != null)
                    startPurchase("MTN");

                else
                    startMtnVerify();
        }
    }

    private void startSignIn() {
        // Request code 23 makes onActivityResult clear accountInfo, so the next refresh loads the
        // newly signed-in account.
        startActivityForResult(new Intent(this, SignInActivity.class), 23);
    }

    private void startCouponChoice() {
        // Request code 20 likewise clears accountInfo so the balance after a coupon recharge is
        // fetched again.
        startActivityForResult(new Intent(this, ChooseCouponActivity.class), 20);
    }

    private void startMtnVerify() {
        // The verification screen gets the current account when there is one, plus the content and
        // payload; request code 22 keeps this screen open only when the result is RESULT_CANCELED.
        Intent intent = new Intent(this,VerifyMtnActivity.class );
        if(accountInfo != null)
            intent.putExtra("accountInfo",accountInfo);
        intent.putExtra("content", content);
        intent.putExtra("developerPayload", developerPayload);
        startActivityForResult(intent,22 );
    }


    /**
     * Hides the retry strip, replaces any running task and records the method name before
     * FactorTask reads it in the background and again in onFactorLoaded.
     */
    private void startPurchase(String paymentType) {
        showRetryStrip(false, null);
        if (currentTask != null)
            currentTask.cancel(true);

        this.paymentType = paymentType;

        currentTask = new FactorTask();
        currentTask.execute();
    }

    /**
     * Reuses the factorId already created, which is why the wallet retry dialog comes back here
     * instead of making a new factor.
     */
    private void startCreditPurchase() {
        showRetryStrip(false, null);
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new PurchaseTask();
        currentTask.execute();
    }

    /**
     * Pays the existing factor through MTN; reached from onFactorLoaded for the MTN method and
     * from the MTN retry dialog.
     */
    private void startRechargeCheck() {
        showRetryStrip(false, null);
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new CheckPaymentTask();
        currentTask.execute();
    }

    /**
     * Pays the existing factor with Daric; reached from onFactorLoaded and from the Daric retry
     * dialog.
     */
    private void startDaricPurchase() {
        showRetryStrip(false, null);
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new ConfirmPaymentTask();
        currentTask.execute();
    }

    /**
     * The web page does the whole bank payment itself; request code 21 is not among the codes
     * onActivityResult keeps, so any return from it closes this screen.
     */
    private void startBankPurchase() {
        Intent intent = new Intent(this, BuyBankWebActivity.class);
        intent.putExtra("PARAM_ITEM_ID", content.getArticleId());
        intent.putExtra("PARAM_TYPE", contentType);

        if (developerPayload != null)
            intent.putExtra("developerPayload", developerPayload);

        startActivityForResult(intent, 21);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session helper sees every result first, whatever this screen decides next.
        session.handleActivityResult(requestCode, resultCode);

        // Coupon (20) and sign-in (23) returns, and an MTN verification that ended with resultCode
        // 0, keep the screen and drop accountInfo so it is fetched again; every other code and
        // result, including the bank page (21) and the call (152), finishes the activity.
        if (requestCode == 20 || (requestCode == 22 && resultCode == 0) || requestCode == 23) {
            accountInfo = null;
        } else
            finish();
    }

    /**
     * Fetches the account only when it or the method list is missing; SignUpTask then continues
     * into loadPaymentMethods, and when both are cached the page is redrawn directly.
     */
    protected void loadAccountInfo() {
        showRetryStrip(false, null);
        if (accountInfo == null || paymentMethods == null) {
            if (currentTask != null)
                currentTask.cancel(true);

            currentTask = new SignUpTask();
            currentTask.execute();
        } else
            showPaymentMethods();
    }

    private void startItemListCheck() {
        showRetryStrip(false, null);
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new ItemListTask();
        currentTask.execute();
    }

    /**
     * Used both when signed out and after SignUpTask stores the account; it fetches only when
     * either piece is still null, otherwise it redraws from cached data.
     */
    private void loadPaymentMethods() {
        showRetryStrip(false, null);
        if (accountInfo == null || paymentMethods == null) {
            if (currentTask != null)
                currentTask.cancel(true);

            currentTask = new PaymentMethodsTask();
            currentTask.execute();
        } else
            showPaymentMethods();
    }

    /**
     * The number comes from TelUtils for the new factor id and is called with ACTION_CALL; request
     * code 152 makes onActivityResult close the screen when the call returns.
     */
    private void dialNumber(Long code) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + TelUtils.getUssdNumber(code)));
        startActivityForResult(callIntent, 152);
    }

    /**
     * With no method list both content sections are hidden and nothing else is drawn; if the
     * installed app is too old, checkAppVersion shows the upgrade alert and this method stops.
     */
    protected void showPaymentMethods() {
        if (paymentMethods == null) {
            findViewById(R.id.linContent).setVisibility(View.GONE);
            findViewById(R.id.linContentTitle).setVisibility(View.GONE);
            return;
        }

        if(!checkAppVersion())
            return;

        findViewById(R.id.linTitleAndAccountInfo).setBackgroundResource(R.drawable.bg_product_detail_sections);

        AccountInfoView infoView = new AccountInfoView(this);

        showThumbnail();

        // USSD also needs a device that can place calls, so a listed USSD method stays hidden on
        // devices where TelUtils reports no call support.
        if (paymentMethods.getMethods().contains("USSD")) {
            if (TelUtils.canMakeCalls(this))
                buyByUssdButton.setVisibility(View.VISIBLE);
            else buyByUssdButton.setVisibility(View.GONE);
        } else
            buyByUssdButton.setVisibility(View.GONE);

        // DARIC, MTN and IPG (the bank gateway) map one-to-one to their buttons.
        buyByDarikButton.setVisibility(paymentMethods.getMethods().contains("DARIC") ? View.VISIBLE : View.GONE);
        buyByMtnButton.setVisibility(paymentMethods.getMethods().contains("MTN")? View.VISIBLE : View.GONE);
        buyByBankButton.setVisibility(paymentMethods.getMethods().contains("IPG") ? View.VISIBLE : View.GONE);

        findViewById(R.id.linContent).setVisibility(View.VISIBLE);
        findViewById(R.id.linContentTitle).setVisibility(View.VISIBLE);

        TextView contentTitle = (TextView) findViewById(R.id.contentTitle);
        // This local TextView shadows the contentType field within this method only.
        TextView contentType = (TextView) findViewById(R.id.contentType);
        TextView textAmount = (TextView) findViewById(R.id.textAmount);
        TextView amountTitle = (TextView) findViewById(R.id.amountTitle);

        contentTitle.setText(content.getTitle());
        bindContentType(contentType);
        textAmount.setText(PersianText.localize(GeneralUtil.formatPrice(content.getCost())));
        amountTitle.setText(getAmountLabel());

        TextView txt = (TextView) findViewById(R.id.textDescription);
        txt.setText(PersianText.localize(getString(R.string.info_buy_credit_1)) + "\r\n" +
                PersianText.localize(getString(R.string.info_buy_credit_2)) + "\r\n" +
                PersianText.localize(getString(R.string.info_buy_credit_3)));

        // Signed out: the sign-in section replaces the account details, and when WALLET is offered
        // only the recharge button appears, since no balance is known to pay from.
        if (accountInfo == null) {
            findViewById(R.id.linSigninSection).setVisibility(View.VISIBLE);
            findViewById(R.id.linAccountInfo).setVisibility(View.GONE);

            findViewById(R.id.btnSignin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSignIn();
                }
            });

            if (paymentMethods.getMethods().contains("WALLET")) {
                buyByParsehubButton.setVisibility(View.GONE);
                rechargeButton.setVisibility(View.VISIBLE);
            } else {
                buyByParsehubButton.setVisibility(View.GONE);
                rechargeButton.setVisibility(View.GONE);
            }

        } else {
            findViewById(R.id.linSigninSection).setVisibility(View.GONE);
            View linAccountInfo = findViewById(R.id.linAccountInfo);
            linAccountInfo.setVisibility(View.VISIBLE);

            infoView.setUsername(accountInfo.getUserCode());
            infoView.setRialCredit(GeneralUtil.formatCredit(accountInfo.getRialCredit()));

            // Missing names are set to empty strings on the shared accountInfo itself so the
            // display name never contains the text null.
            if (accountInfo.getFirstName() == null)
                accountInfo.setFirstName("");
            if (accountInfo.getLastName() == null)
                accountInfo.setLastName("");
            String name = accountInfo.getFirstName() + " " + accountInfo.getLastName();
            infoView.setDisplayName(name);

            infoView.populateToView();

            // With WALLET offered, the balance decides which button shows: a rial credit of 30000
            // against a cost of 50000 shows recharge, while a credit of exactly 50000 shows the
            // wallet buy button because the comparison is strictly less than.
            if (paymentMethods.getMethods().contains("WALLET")) {
                if (accountInfo.getRialCredit() < content.getCost()) {
                    buyByParsehubButton.setVisibility(View.GONE);
                    rechargeButton.setVisibility(View.VISIBLE);
                } else {
                    buyByParsehubButton.setVisibility(View.VISIBLE);
                    rechargeButton.setVisibility(View.GONE);
                }
            } else {
                buyByParsehubButton.setVisibility(View.GONE);
                rechargeButton.setVisibility(View.GONE);
            }

            // A verified MTN account shows its number on a second line of the MTN button, the same
            // condition onClick uses to pay directly.
            if(accountInfo != null && accountInfo.getMtnVerify() != null  && accountInfo.getMtnVerify() && accountInfo.getMtnNum() != null) {
                ((Button) buyByMtnButton).setText(getString(R.string.buy_by_mtn) +"\n"+PersianText.localize(accountInfo.getMtnNum()));
            }
        }
    }

    /**
     * Only the five subscription types get a label; a null or any other type hides the view. For
     * Subscription_Month_DayPay with renewable true the text is the subscription word, the period
     * name, then a with-DayPay phrase and a with-renewable phrase.
     */
    private void bindContentType(TextView textView) {
        if (content.getType() == null || (!content.getType().equals("Subscription_Day") && !content.getType().equals("Subscription_Week")
                && !content.getType().equals("Subscription_Month") && !content.getType().equals("Subscription_Year") && !content.getType().equals("Subscription_Month_DayPay"))) {
            textView.setVisibility(View.GONE);
            return;
        }

        textView.setVisibility(View.VISIBLE);
        textView.setText(PersianText.localize(getString(R.string.subscription)) + " " + GeneralUtil.getSubscriptionName(this, content.getType())
                + (content.getType().equals("Subscription_Month_DayPay") ? " " + getString(R.string.with) + " " + getString(R.string.Subscription_Month_DayPay) : "")
                + ((content.getRenewable() != null && content.getRenewable()) ? " " + getString(R.string.with) + " " + getString(R.string.renewable) : ""));
    }

    /**
     * Uses the same five subscription types as bindContentType; they get an amount label naming
     * the period and ending in a colon, other content gets the plain dotted label.
     */
    private String getAmountLabel() {
        if (content.getType() == null || (!content.getType().equals("Subscription_Day") && !content.getType().equals("Subscription_Week")
                && !content.getType().equals("Subscription_Month") && !content.getType().equals("Subscription_Year") && !content.getType().equals("Subscription_Month_DayPay"))) {
            return getString(R.string.amount_dotted);
        }

        return getString(R.string.amount) + " " + GeneralUtil.getSubscriptionPeriod(this, content.getType()) + ":";
    }

    /**
     * In-app items always show the fixed in-app purchase icon instead of a loaded thumbnail.
     */
    protected void showThumbnail() {
        findViewById(R.id.thumb).setVisibility(View.GONE);
        ImageView imageView = (ImageView) findViewById(R.id.imgThumbNormal);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.ic_inapp_buy);
    }

    /**
     * The strip click hides the strip and reruns loadAccountInfo, which repeats the account fetch
     * because accountInfo is still null.
     */
    private void showSignUpRetry(Integer errno) {
        showRetryStrip(true, errno);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyContentActivityInApp.this.findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                BuyContentActivityInApp.this.loadAccountInfo();
            }
        });
    }

    /**
     * Same as the sign-up strip but reruns loadPaymentMethods, used when the method list itself
     * failed to load.
     */
    private void showPaymentRetry(Integer errno) {
        showRetryStrip(true, errno);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyContentActivityInApp.this.findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                BuyContentActivityInApp.this.loadPaymentMethods();
            }
        });
    }

    /**
     * The listener passed with the retry label calls startPurchase with the stored paymentType, so
     * a new factor of the same kind is requested.
     */
    private void showPurchaseRetry(SonSuccess result) {
        DialogPal.showChoiceDialog(
                this,
                getString(R.string.error),
                GeneralUtil.getErrorMessage(this, result),
                getString(R.string.retry),
                getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BuyContentActivityInApp.this.startPurchase(paymentType);
                    }
                }, null);
    }

    /**
     * Retry reruns only the wallet payment for the existing factorId.
     */
    private void showItemRetry(SonSuccess result) {
        DialogPal.showChoiceDialog(
                this,
                getString(R.string.error),
                GeneralUtil.getErrorMessage(this, result),
                getString(R.string.retry),
                getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BuyContentActivityInApp.this.startCreditPurchase();
                    }
                }, null);
    }

    /**
     * Retry reruns only the Daric payment for the existing factorId.
     */
    private void showConfirmRetry(SonSuccess result) {
        DialogPal.showChoiceDialog(
                this,
                getString(R.string.error),
                GeneralUtil.getErrorMessage(this, result),
                getString(R.string.retry),
                getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BuyContentActivityInApp.this.startDaricPurchase();
                    }
                }, null);
    }

    /**
     * Retry reruns only the MTN payment for the existing factorId.
     */
    private void showCheckRetry(SonSuccess result) {
        DialogPal.showChoiceDialog(
                this,
                getString(R.string.error),
                GeneralUtil.getErrorMessage(this, result),
                getString(R.string.retry),
                getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BuyContentActivityInApp.this.startRechargeCheck();
                    }
                }, null);
    }

    /**
     * Disabling all six buttons while loading keeps a second tap from starting a parallel purchase
     * during a request.
     */
    public void setLoading(boolean loading) {
        findViewById(R.id.progressOnscreen).setVisibility(loading ? View.VISIBLE : View.GONE);

        buyByBankButton.setEnabled(!loading);
        buyByParsehubButton.setEnabled(!loading);
        buyByDarikButton.setEnabled(!loading);
        buyByUssdButton.setEnabled(!loading);
        buyByMtnButton.setEnabled(!loading);
        rechargeButton.setEnabled(!loading);
    }

    @Override
    public void onStateChanged(String state) {
        if (accountInfo == null)
            startItemListCheck();
    }

    /**
     * A signed-in user goes through the token request; a signed-out user only needs the method
     * list, since ItemListTask and SignUpTask both need a token.
     */
    public void refreshPurchaseState() {
        if (SessionUtils.getCurrentAccount() != null)
            session.requestToken();
        else
            loadPaymentMethods();
    }

    /**
     * Returns true early when accountInfo is null, without touching the alert or the upgrade
     * button. Otherwise the installed versionCode must reach the account's required version, and
     * an unreadable package info counts as too old.
     */
    private boolean checkAppVersion() {
        boolean b;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // Without account info there is no required version to compare against
            if(accountInfo == null)
                return true;

            // Example: installed version 120 with a required 125 gives false, so the alert is
            // shown and both content sections are hidden; 125 or more passes.
            if (pInfo.versionCode < accountInfo.getParsHubVersion())
                b = false;
            else
                b = true;
        } catch (PackageManager.NameNotFoundException e) {
            b = false;
        }

        // The upgrade button opens this app's own store page and closes the purchase screen.
        findViewById(R.id.btnGotoParshubContent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = GeneralUtil.createContentIntent(BuyContentActivityInApp.this, "APP", JHubApp.getAppId(), null, null,  getString(R.string.parsehub), GeneralUtil.getVersionCode(BuyContentActivityInApp.this));
                GeneralUtil.startContentIntent(BuyContentActivityInApp.this, intent, null);
                finish();
            }
        });


        View alertVersion = findViewById(R.id.linAlertVersionUpgrade);
        TextView txtView = (TextView)findViewById(R.id.textAlertVersionUpgrade);

        // The header background follows the outcome: transparent behind the alert, section
        // background when the purchase page is shown.
        if(!b) {
            alertVersion.setVisibility(View.VISIBLE);
            findViewById(R.id.linContentTitle).setVisibility(View.GONE);
            findViewById(R.id.linContent).setVisibility(View.GONE);
            txtView.setText(getString(R.string.alert_upgrade_before_buy)+"\r\n"+getString(R.string.alert_upgrade_before_buy2));
            findViewById(R.id.linTitleAndAccountInfo).setBackgroundResource(R.drawable.transaparent);
        }
        else {
            alertVersion.setVisibility(View.GONE);
            findViewById(R.id.linTitleAndAccountInfo).setBackgroundResource(R.drawable.bg_product_detail_sections);
        }

        return b;
    }

    /**
     * Loads the account for the current token; on success it stores accountInfo and continues with
     * the payment methods.
     */
    private class SignUpTask extends AsyncLoader {
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchSignUp((Void[]) params);
        }

        protected SonSign fetchSignUp(Void... params) {
            return CloudApi.getInstance().getAccountInfo(session.getToken());
        }

        @Override
        protected void onSuccess(SonSuccess data) {
            onSignUpLoaded((SonSign) data);
        }

        protected void onSignUpLoaded(SonSign result) {
            // Each callback returns early when the activity is finishing, so a late response
            // cannot reopen dialogs or start tasks on a closing screen.
            if (isFinishing())
                return;

            setLoading(false);
            accountInfo = result;

            loadPaymentMethods();
        }

        @Override
        protected void onFailure(SonSuccess data) {
            onSignUpError((SonSign) data);
        }

        protected void onSignUpError(SonSign result) {
            if (isFinishing())
                return;

            setLoading(false);
            // A server message is shown as is; without one the retry strip with the error code
            // lets the user try the account fetch again.
            if (result.getErrorDetail() != null)
                DialogPal.showMessages(BuyContentActivityInApp.this, getString(R.string.error), new String[]{result.getErrorDetail()});
            else
                showSignUpRetry(result.getErrorCode());
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Loads the method list for this content's article id; no token is passed, so this works for
     * signed-out users too.
     */
    private class PaymentMethodsTask extends AsyncLoader {
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPaymentMethods((Void[]) params);
        }

        protected SonPaymentMethods fetchPaymentMethods(Void... params) {
            return CloudApi.getInstance().getPaymentMethods(content.getArticleId());
        }

        @Override
        protected void onSuccess(SonSuccess data) {
            onPaymentMethodsLoaded((SonPaymentMethods) data);
        }

        protected void onPaymentMethodsLoaded(SonPaymentMethods result) {
            if (isFinishing())
                return;

            setLoading(false);
            // Storing the list before showPaymentMethods matters, since it returns early when
            // paymentMethods is null.
            paymentMethods = result;

            showPaymentMethods();
        }

        @Override
        protected void onFailure(SonSuccess data) {
            onPaymentMethodsError((SonPaymentMethods) data);
        }

        protected void onPaymentMethodsError(SonPaymentMethods result) {
            if (isFinishing())
                return;

            setLoading(false);
            if (result.getErrorDetail() != null)
                DialogPal.showMessages(BuyContentActivityInApp.this, getString(R.string.error), new String[]{result.getErrorDetail()});
            else
                showPaymentRetry(result.getErrorCode());
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Asks the server for this user's purchases of the content uuid, to skip the purchase page
     * when the item is already owned.
     */
    private class ItemListTask extends AsyncLoader {
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchItemList((Void[]) params);
        }

        protected SonList fetchItemList(Void... params) {
            return CloudApi.getInstance().getPurchasedItems(session.getToken(), content.getUuid());
        }

        @Override
        protected void onSuccess(SonSuccess data) {
            onItemListLoaded((SonList) data);
        }

        protected void onItemListLoaded(SonList result) {
            if (isFinishing())
                return;

            setLoading(false);

            // Any returned item means the content is already owned, so the screen closes; an empty
            // or null list continues to the account load.
            if (result.getItems() != null && result.getItems().size() > 0)
                BuyContentActivityInApp.this.finish();
            else
                loadAccountInfo();
        }

        @Override
        protected void onFailure(SonSuccess data) {
            onItemListError((SonList) data);
        }

        protected void onItemListError(SonList result) {
            if (isFinishing())
                return;

            setLoading(false);
            showRetryStrip(true, result.getErrorCode());

            // A failed check shows the error strip but still continues to load the account, so the
            // purchase page can still appear.
            loadAccountInfo();
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Creates the server-side factor for this content with the chosen method and payload; its id
     * is needed by every later payment step except the bank page.
     */
    private class FactorTask extends AsyncLoader {
        @Override
        protected Object doInBackground(Object[] params) {
            return requestFactor((Void[]) params);
        }

        protected SonFactor requestFactor(Void... params) {
            return CloudApi.getInstance().createFactor(session.getToken(), content.getArticleId(), contentType, paymentType, developerPayload);
        }

        @Override
        protected void onSuccess(SonSuccess data) {
            onFactorLoaded((SonFactor) data);
        }

        protected void onFactorLoaded(SonFactor result) {
            if (isFinishing())
                return;

            setLoading(false);
            factorId = result.getFactorId();

            // Each method name picks its next step; the wallet uses CREDIT, and a name not listed
            // here only stores the factorId.
            switch (paymentType) {
                case "CREDIT":
                    startCreditPurchase();
                    break;
                case "DARIC":
                    startDaricPurchase();
                    break;
                case "USSD":
                    dialNumber(factorId);
                    break;
                case "MTN":
                    startRechargeCheck();
                    break;
            }
        }

        @Override
        protected void onFailure(SonSuccess data) {
            onFactorError((SonFactor) data);
        }

        protected void onFactorError(SonFactor result) {
            if (isFinishing())
                return;

            setLoading(false);
            // A server message is final: it is shown and dismissing it closes the screen; without
            // a message the user is offered a retry that makes a new factor.
            if (result.getErrorDetail() != null) {
                DialogPal.showAlert(BuyContentActivityInApp.this,
                        getString(R.string.error),
                        result.getErrorDetail(), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                BuyContentActivityInApp.this.finish();
                            }
                        });
            } else
                showPurchaseRetry(result);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Pays the stored factor from the wallet; its success handling and onPreExecute are shared by
     * the Daric and MTN subclasses.
     */
    private class PurchaseTask extends AsyncLoader {
        @Override
        protected Object doInBackground(Object[] params) {
            return requestPurchase((Void[]) params);
        }

        protected SonSuccess requestPurchase(Void... params) {
            return CloudApi.getInstance().payByCredit(session.getToken(), factorId, contentType);
        }

        @Override
        protected void onSuccess(SonSuccess data) {
            onPurchaseLoaded(data);
        }

        protected void onPurchaseLoaded(SonSuccess result) {
            if (isFinishing())
                return;

            setLoading(false);

            // A non-empty message from the server replaces the default done text, and dismissing
            // the success alert closes the screen in every case.
            DialogPal.showAlert(BuyContentActivityInApp.this,
                    getString(R.string.success),
                    result.getErrorDetail() != null && result.getErrorDetail().length() > 0 ? result.getErrorDetail() : getString(R.string.buy_done),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            BuyContentActivityInApp.this.finish();
                        }
                    });
        }

        @Override
        protected void onFailure(SonSuccess data) {
            onPurchaseError(data);
        }

        protected void onPurchaseError(SonSuccess result) {
            if (isFinishing())
                return;

            setLoading(false);
            // A server message is shown and the screen stays open; otherwise the wallet retry
            // dialog is offered.
            if (result.getErrorDetail() != null)
                DialogPal.showAlert(BuyContentActivityInApp.this, getString(R.string.error), result.getErrorDetail());
            else
                showItemRetry(result);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Reuses PurchaseTask's success flow but pays with Daric, and on failure offers the Daric
     * retry dialog instead of the wallet one.
     */
    private class ConfirmPaymentTask extends PurchaseTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestPurchase((Void[]) params);
        }

        @Override
        protected SonSuccess requestPurchase(Void... params) {
            return CloudApi.getInstance().payByDaric(session.getToken(), factorId, contentType);
        }

        /**
         * Unlike the parent's failure handler, this one has no isFinishing check before updating
         * views.
         */
        @Override
        protected void onFailure(SonSuccess result) {
            BuyContentActivityInApp.this.setLoading(false);
            if (result.getErrorDetail() != null)
                DialogPal.showAlert(BuyContentActivityInApp.this, getString(R.string.error), result.getErrorDetail());
            else
                showConfirmRetry(result);
        }
    }

    /**
     * Reuses PurchaseTask's success flow but pays through MTN, and on failure offers the MTN retry
     * dialog.
     */
    private class CheckPaymentTask extends PurchaseTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestPurchase((Void[]) params);
        }

        @Override
        protected SonSuccess requestPurchase(Void... params) {
            return CloudApi.getInstance().payByMtn(session.getToken(), factorId, contentType);
        }

        @Override
        protected void onFailure(SonSuccess result) {
            BuyContentActivityInApp.this.setLoading(false);
            if (result.getErrorDetail() != null)
                DialogPal.showAlert(BuyContentActivityInApp.this, getString(R.string.error), result.getErrorDetail());
            else
                showCheckRetry(result);
        }
    }

    /**
     * Every start method calls this with false first, so a previous error strip is hidden before a
     * new request.
     */
    private void showRetryStrip(boolean show, Integer errno) {
        GeneralUtil.toggleRetryStrip(this, findViewById(R.id.linRetryStrip), show, errno);
    }

    @Override
    public void onConnectivityChanged() {
        refreshPurchaseState();
    }
}
