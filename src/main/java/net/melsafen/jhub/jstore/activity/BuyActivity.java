/*
 * Drives a purchase screen for one item that subclasses supply through getItemId, getItemType and
 * their content holder. On resume it checks the installed app version, then obtains an auth token
 * when an account exists and hands over to the subclass via onPaymentRequested; the sign info and
 * payment methods it loads are turned into adapter rows, ending in one buy button per payment
 * option. Tapping a button fetches a payment factor, and the pending method stored beforehand
 * decides which follow-up task runs with the returned factorId. All network steps share the single
 * currentTask slot, and each new step cancels the previous one.
 */
package net.melsafen.jhub.jstore.activity;


import net.melsafen.jhub.viewholders.BaseHolder;
import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.http.HttpConnection;
import app.log.LoggerFactory;
import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonFactor;
import net.melsafen.jhub.json.SonPaymentMethods;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonVersionList;
import net.melsafen.jhub.json.SonWallet;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.util.UssdCodeUtil;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

/**
 * Abstract base for buy screens; the listener interfaces feed it auth tokens (onTokenReceived) and
 * connectivity changes (onConnectionRestored).
 */
public abstract class BuyActivity extends BaseActivity implements AuthTokenListener, ActivityFlag, ConnectionListener {
    /**
     * Adapter holding the flat row list built by buildRows; each row's PurchaseItem view type
     * picks its holder.
     */
    public class BuyAdapter extends RecyclerView.Adapter<BaseHolder> {
        /**
         * Rebuilt from scratch by buildRows: user rows first, then one content row, then the buy
         * buttons.
         */
        protected List<PurchaseItem> items = new ArrayList<PurchaseItem>();
        /**
         * Despite its name this holds whether buy buttons are enabled, because
         * BuyActivity.setLoading passes the negated flag.
         */
        private boolean loading;

        /**
         * The context argument is not stored; layouts are inflated from the parent's context
         * instead.
         */
        public BuyAdapter(Context context) {

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(BaseHolder viewholder, int position) {
            // A holder whose type matches none of these branches, such as a subclass holder that
            // is not a ContentHolder, is left unbound.
            if (viewholder instanceof WalletHolder) {
                ((WalletHolder) viewholder).bind(items.get(position));
            } else if (viewholder instanceof RowHolder) {
                ((RowHolder) viewholder).bind(items.get(position));
            } else if (viewholder instanceof ContentHolder) {
                ((ContentHolder) viewholder).bind();
            } else if (viewholder instanceof BuyButtonHolder) {
                ((BuyButtonHolder) viewholder).bind(items.get(position), loading);
            }
        }

        /**
         * Rebinds every row so each BuyButtonHolder picks up the new enabled state.
         */
        public void setLoading(boolean loading) {
            this.loading = loading;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType();
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Wallet and plain rows share the same layout and differ only in how they bind; the
            // content row's holder comes from the subclass.
            switch (viewType) {
                case TYPE_WALLET_HOLDER: {
                    View view =
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.row_buy_des, parent, false);
                    return new WalletHolder(view);
                }
                case TYPE_ROW_HOLDER: {
                    View view =
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.row_buy_des, parent, false);
                    return new RowHolder(view);
                }
                case TYPE_CONTENT_HOLDER: {
                    View view =
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.row_buy_content, parent, false);
                    return createContentHolder(view);
                }
                case TYPE_BUY_BUTTON_HOLDER: {
                    View view =
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.row_buy_btn, parent, false);
                    return new BuyButtonHolder(view);
                }
                // An unknown view type yields null, so every PurchaseItem must carry one of the
                // four constants.
                default:
                    return null;
            }
        }

        /**
         * Requires paymentMethods to be non-null; sign may be null, in which case only the content
         * row and buy buttons are produced.
         */
        public void buildRows() {

            // Clearing first keeps repeated calls from showing rows twice.
            items.clear();
            PurchaseItem item;

            // if there's a valid user
            if (sign != null) {
                // ADD username
                item = new PurchaseItem(TYPE_ROW_HOLDER, getString(R.string.username_dotted), sign.getUserName());
                items.add(item);

                // ADD name
                if (sign.getFirstName() == null) {
                    // Null names are replaced with empty strings on the shared sign object itself,
                    // so later readers also see empty strings.
                    sign.setFirstName("");
                }
                if (sign.getLastName() == null) {
                    sign.setLastName("");
                }

                // Example: first name null and last name "Ali" gives " Ali", which is non-blank
                // after trimming and is shown untrimmed; both null gives " ", which is blank, so
                // no name row is added.
                String name = sign.getFirstName() + " " + sign.getLastName();
                if (name.trim().length() > 0) {
                    item = new PurchaseItem(TYPE_ROW_HOLDER, getString(R.string.name_dotted), name);

                    items.add(item);
                }

                // ADD wallets
                for (SonWallet wallet : sign.getWallets()) {
                    // One balance row per wallet of the signed-in user, in list order.
                    item = new PurchaseItem(TYPE_WALLET_HOLDER, wallet);
                    items.add(item);
                }
            }

            // ADD content
            item = new PurchaseItem(TYPE_CONTENT_HOLDER);
            // Exactly one content row sits between the user rows and the buttons.
            items.add(item);

            // ADD buy buttons
            for (String method : paymentMethods.getMethods()) {
                // A WALLET method expands into one button per wallet offered with the payment
                // methods; every other method gives a single button.
                if (method.equals(PurchaseItem.TYPE_WALLET)) {
                    // If no wallets are offered, the WALLET method produces no button at all.
                    if (paymentMethods.getWallets() != null)
                        for (SonWallet wallet : paymentMethods.getWallets()) {
                            item = new PurchaseItem(TYPE_BUY_BUTTON_HOLDER, method, wallet);
                            items.add(item);
                        }
                } else {
                    item = new PurchaseItem(TYPE_BUY_BUTTON_HOLDER, method);
                    items.add(item);
                }
            }

            // Full refresh because the list was replaced rather than edited.
            notifyDataSetChanged();
        }
    }

    /**
     * Subclasses build the item-specific content row from the inflated row_buy_content view.
     */
    protected abstract BaseHolder createContentHolder(View contentHolder);

    /**
     * Buy button row; clicking it records the item and routes to the matching payment flow.
     */
    private class BuyButtonHolder extends BaseHolder implements
            View.OnClickListener {
        private Button buyButton;
        private PurchaseItem item;

        public BuyButtonHolder(View rootView) {
            super(rootView);
            buyButton = (Button) rootView.findViewById(R.id.btnBuy);
        }

        /**
         * Builds the label from the item's payment type; an unrecognised type returns an empty
         * label.
         */
        private String getButtonText() {
            switch (item.getType()) {
                case PurchaseItem.TYPE_WALLET:
                    // Here hasCredit is called with checkPrice false; the label switches between
                    // paying by credit and increasing credit, followed by the wallet name.
                    return getString(hasCredit(item.getWallet(), false) ? R.string.buy_by_credit
                            : R.string.increase_credit)
                            .concat(" ").concat(item.getWallet().getName());
                case PurchaseItem.TYPE_MTN:
                    // The SIM number is appended on a second line only when the sign reports MTN
                    // as verified and a number is present.
                    if (sign != null && sign.getMtnVerify() != null && sign.getMtnVerify()
                            && sign.getMtnNum() != null) {
                        return getString(R.string.buy_by_mtn).concat("\n")
                                .concat(getString(R.string.simcard).concat(" ")
                                        .concat(DeviceUtils.toPersianDigits(sign.getMtnNum())));
                    }
                    return getString(R.string.buy_by_mtn);
                case PurchaseItem.TYPE_USSD:
                    return getString(R.string.buy_via_ussd);
                case PurchaseItem.TYPE_IPG:
                    return getString(R.string.buy_via_internet);
                case PurchaseItem.TYPE_DARIC:
                    return getString(R.string.buy_via_darik);
            }
            return "";
        }

        /**
         * The listener is set on every bind, so a recycled button always acts on the item it
         * currently shows.
         */
        public void bind(PurchaseItem item, boolean activated) {
            this.item = item;
            buyButton.setText(getButtonText());
            // The enabled flag comes from the adapter, which is false while a task is loading.
            buyButton.setEnabled(activated);
            buyButton.setOnClickListener(this);
        }

        /**
         * Routes the tap: without an account every type except MTN opens sign-in; with an account
         * the payment type decides the flow.
         */
        @Override
        public void onClick(View view) {
            // Stored before branching because PurchaseTask later reads the wallet type id from
            // selectedItem.
            selectedItem = item;

            if (AccountUtil.getAccount() == null) {
                // only MTN can go on without an account
                if (!item.getType().equals(PurchaseItem.TYPE_MTN)) {
                    openSignIn();
                    return;
                }
            } else {
                switch (item.getType()) {
                    case PurchaseItem.TYPE_WALLET:
                        // With checkPrice true, enough credit starts a CREDIT factor; otherwise
                        // the coupons screen opens for that wallet type.
                        if (hasCredit(item.getWallet(), true)) {
                            startPayment("CREDIT");
                            return;
                        } else {
                            openCoupons(item.getWallet().getTypeId());
                            return;
                        }
                    case PurchaseItem.TYPE_MTN:
                        // A verified MTN number goes through the phone-permission check before the
                        // factor is requested.
                        if (sign != null && sign.getMtnVerify() != null && sign.getMtnVerify()
                                && sign.getMtnNum() != null) {
                            requestPhonePermission();
                            return;
                        }
                        // An unverified MTN item falls through to onPurchaseStarted without
                        // requesting a factor.
                        break;

                    // DARIC buttons go to the subclass's payByIpg rather than to startPayment.
                    case PurchaseItem.TYPE_DARIC:
                        payByIpg();
                        return;

                    case PurchaseItem.TYPE_USSD:
                        startPayment("USSD");
                        return;
                    case PurchaseItem.TYPE_IPG:
                        openBankWeb();
                        return;
                    default:
                        return;
                }
            }
            // Reached only by MTN items: with no account, or with an account but no verified MTN
            // number.
            onPurchaseStarted();
        }
    }

    /**
     * checkPrice is false when choosing the button label and true when deciding the click action.
     */
    public abstract boolean hasCredit(SonWallet wallet, Boolean checkPrice);

    /**
     * Base content row; subclasses extend it and override bind to fill the item-specific fields.
     */
    public class ContentHolder extends BaseHolder {
        protected TextView contentTitleView;
        protected TextView contentTypeView;
        protected TextView amountView;
        protected TextView amountTitleView;
        protected TextView contentDescView;

        public ContentHolder(View rootView) {
            super(rootView);
            contentTitleView = (TextView) rootView.findViewById(R.id.contentTitle);
            contentTypeView = (TextView) rootView.findViewById(R.id.contentType);
            amountView = (TextView) rootView.findViewById(R.id.textAmount);
            amountTitleView = (TextView) rootView.findViewById(R.id.amountTitle);
            contentDescView = (TextView) rootView.findViewById(R.id.contentDesc);
        }

        /**
         * Empty here; the adapter calls it without an item, so subclasses must take their data
         * from the activity.
         */
        public void bind() {
        }

        protected String getAmountLabel() {
            return getString(R.string.amount_dotted);
        }

        protected void hide(TextView view) {
            view.setVisibility(View.GONE);
        }

        /**
         * The base behaviour hides the view; overrides can show wallet details instead.
         */
        protected void bindWallet(TextView view) {
            hide(view);
        }
    }

    /**
     * Inherits onPreExecute and the success dialog from PurchaseTask but calls updateState and
     * offers its own retry.
     */
    private class CheckoutTask extends PurchaseTask {
        @Override
        protected void onFailure(SonSuccess success) {
            setLoading(false);
            if (success.getErrorDetail() != null) {
                DialogPal.showMultiLineAlert(BuyActivity.this, getString(R.string.error),
                        success.getErrorDetail());
            } else {
                showCheckoutError(success);
            }
        }

        /**
         * Uses the factorId stored by FactorTask, so it must run only after a factor was obtained.
         */
        @Override
        protected SonSuccess doInBackground(Object... params) {
            JhubApi api = ApiService.getInstance();
            return api.updateState(helper.getAuthToken(), factorId, getItemType());
        }
    }

    /**
     * Requests a payment factor, stores its id and starts the follow-up step chosen by
     * pendingMethod.
     */
    private class FactorTask extends SonSuccessTask<Object, Void, SonFactor> {
        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonFactor sonFactor) {
            // Skips UI work if the activity is already closing when the result arrives.
            if (isFinishing()) {
                return;
            }

            setLoading(false);

            // A server-supplied error detail is shown and closes the screen on dismiss; other
            // failures offer a retry through showFactorError.
            if (sonFactor.getErrorDetail() != null) {
                DialogPal.showAlert(BuyActivity.this, getString(R.string.error),
                        sonFactor.getErrorDetail(),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
            } else {
                showFactorError(sonFactor);
            }
        }

        @Override
        protected void onSuccess(SonFactor sonFactor) {

            if (isFinishing()) {
                return;
            }

            // Saved before dispatch; the follow-up tasks and dialPhone all rely on it.
            factorId = sonFactor.getFactorId();

            // Loading is not turned off here: the next task turns it on again, and the USSD path
            // keeps the progress until the dialer result finishes the activity. A method not
            // listed here leaves the progress showing.
            switch (pendingMethod) {
                case "CREDIT":
                    startPurchase();
                    break;
                case "MTN":
                    startReserve();
                    break;
                case "DARIC":
                    startCheckout();
                    break;
                case "USSD":
                    dialPhone(factorId);
                    break;
            }
        }

        /**
         * Optionally refreshes device info first, then requests the factor with the pending method
         * and the optional extras.
         */
        @Override
        protected SonFactor doInBackground(Object... arg0) {

            // The marker argument is passed only by onPermissionGranted, so just the MTN
            // permission-grant path updates device info.
            if (arg0 != null && arg0.length > 0 && arg0[0] != null
                    && arg0[0].equals("UpdateDeviceInfo")) {
                SonSuccess son = ApiService.getInstance().updateDeviceInfo(helper.getAuthToken());
                // A null or zero error code counts as success; any other code aborts before the
                // factor is requested.
                if (son.getErrorCode() != null && son.getErrorCode() != 0) {
                    logger.info("update device info error code is  " + son.getErrorCode());
                    // Converts the error response into a SonFactor through a JSON round trip so
                    // the failure is reported through the same result type.
                    return JSonService.getGson().fromJson(JSonService.getGson().toJson(son), SonFactor.class);
                }

                // clear cookies, register again
                AccountUtil.clearSessionCookies();
                HttpConnection.clearCookies();
                CloudMessagingHelper.registerAsync();
            }

            JhubApi api = ApiService.getInstance();
            // Both developerPayload and delayPayment may be null and are passed as they are.
            SonFactor sonFactor = api.getPaymentFactor(helper.getAuthToken(), getItemId(),
                    getItemType(), sellerAppPackageName, pendingMethod,
                    developerPayload, delayPayment);
            return sonFactor;
        }

        /**
         * Disables the buy buttons and shows the progress while the factor is fetched.
         */
        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * The four retry strips differ only in the step re-run on tap; each hides the strip first so
     * it disappears before the step starts.
     */
    protected void showRetryStrip(SonSuccess error) {
        showStatus(true, error);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                onPaymentRequested();
            }
        });
    }

    /**
     * Retrying re-enters refreshVersion, which shows cached content directly when sign and payment
     * methods are both loaded.
     */
    private void showVersionRetryStrip(SonSuccess error) {
        showStatus(true, error);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                refreshVersion();
            }
        });
    }

    /**
     * Retrying reloads the sign info, which then chains on to the payment methods.
     */
    private void showFactorRetryStrip(SonSuccess error) {
        showStatus(true, error);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                loadSign();
            }
        });
    }

    /**
     * Retrying reloads only the payment methods.
     */
    private void showPaymentMethodsRetryStrip(SonSuccess error) {
        showStatus(true, error);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                loadPaymentMethods();
            }
        });
    }

    /**
     * Loads the payment methods offered for the current item and then shows the content.
     */
    private class PaymentMethodsTask extends SonSuccessTask<Object, Void, SonPaymentMethods> {
        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonPaymentMethods methods) {
            if (isFinishing()) {
                return;
            }

            setLoading(false);

            // A server error detail gives a plain alert with no retry; other failures show the
            // retry strip.
            if (methods.getErrorDetail() != null) {
                DialogPal.showMultiLineAlert(BuyActivity.this, getString(R.string.error), new String[]{
                        methods.getErrorDetail()});
            } else {
                showPaymentMethodsRetryStrip(methods);
            }
        }

        /**
         * Storing the methods before showContent matters because buildRows reads paymentMethods.
         */
        @Override
        protected void onSuccess(SonPaymentMethods methods) {
            if (isFinishing()) {
                return;
            }

            setLoading(false);
            paymentMethods = methods;
            showContent();
        }

        @Override
        protected SonPaymentMethods doInBackground(Object... arg0) {

            JhubApi api = ApiService.getInstance();
            // Takes the token from AccountUtil rather than the helper, unlike the other tasks.
            SonPaymentMethods methods = api.getPaymentMethods(AccountUtil.getAuthToken(), getItemId());
            return methods;
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Row model shared by all four view types; each constructor fills only the fields its view
     * type reads.
     */
    private class PurchaseItem {
        /**
         * Type strings compared against the method names in paymentMethods.getMethods() and used
         * as pendingMethod values.
         */
        public static final String TYPE_DARIC = "DARIC";
        public static final String TYPE_IPG = "IPG";
        public static final String TYPE_USSD = "USSD";
        public static final String TYPE_MTN = "MTN";
        public static final String TYPE_WALLET = "WALLET";
        private String value;
        private int viewType;
        private String title;
        private SonWallet wallet;
        private String type;

        /**
         * Content rows carry only the view type; plain buttons take the method name, info rows a
         * title and value, wallet balance rows a wallet, and wallet buttons both method and
         * wallet.
         */
        public PurchaseItem(int viewType) {
            this.viewType = viewType;
        }

        public PurchaseItem(int viewType, String name) {
            this.viewType = viewType;
            this.type = name;
        }

        public PurchaseItem(int viewType, String title, String value) {
            this.viewType = viewType;
            this.title = title;
            this.value = value;
        }

        public PurchaseItem(int viewType, String name, SonWallet wallet) {
            this.viewType = viewType;
            this.type = name;
            this.wallet = wallet;
        }

        public PurchaseItem(int viewType, SonWallet wallet) {
            this.viewType = viewType;
            this.wallet = wallet;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public int getViewType() {
            return viewType;
        }

        public String getValue() {
            return value;
        }

        public SonWallet getWallet() {
            return wallet;
        }
    }

    /**
     * Completes a CREDIT purchase for the selected wallet; CheckoutTask and ReserveTask reuse its
     * success handling.
     */
    private class PurchaseTask extends SonSuccessTask<Object, Void, SonSuccess> {
        @Override
        protected void onWarnings(List<String> warnings) {
        }

        /**
         * Server error detail gives a plain alert; other failures offer a retry through
         * showPurchaseError.
         */
        @Override
        protected void onFailure(SonSuccess sonSuccess) {
            if (isFinishing()) {
                return;
            }

            setLoading(false);
            if (sonSuccess.getErrorDetail() != null) {
                DialogPal.showMultiLineAlert(BuyActivity.this, getString(R.string.error),
                        sonSuccess.getErrorDetail());
            } else {
                showPurchaseError(sonSuccess);
            }
        }

        /**
         * Any success ends with a dialog that closes the screen when dismissed.
         */
        @Override
        protected void onSuccess(SonSuccess sonSuccess) {
            if (isFinishing()) {
                return;
            }

            setLoading(false);

            // A non-empty detail on a successful response replaces the default success text.
            String message = sonSuccess.getErrorDetail() != null &&
                    sonSuccess.getErrorDetail().length() > 0 ? sonSuccess.getErrorDetail() : getString(R.string.buy_done);
            DialogPal.showAlert(BuyActivity.this, getString(R.string.success), message,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
        }

        @Override
        protected SonSuccess doInBackground(Object... arg0) {
            JhubApi api = ApiService.getInstance();
            // Needs selectedItem to be a wallet item, which holds because CREDIT factors start
            // only from wallet buttons.
            SonSuccess sonSuccess =
                    api.updateLink(helper.getAuthToken(),
                            selectedItem.getWallet().getTypeId(),
                            factorId, getItemType());
            return sonSuccess;
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Same flow as PurchaseTask but calls deleteMember; its onFailure, unlike the parent's, does
     * not check isFinishing.
     */
    private class ReserveTask extends PurchaseTask {
        @Override
        protected void onFailure(SonSuccess sonSuccess) {
            setLoading(false);
            if (sonSuccess.getErrorDetail() != null) {
                DialogPal.showMultiLineAlert(BuyActivity.this, getString(R.string.error),
                        sonSuccess.getErrorDetail());
            } else {
                showReserveError(sonSuccess);
            }
        }

        @Override
        protected SonSuccess doInBackground(Object... arg0) {
            JhubApi api = ApiService.getInstance();
            // Sends the factorId from the preceding FactorTask together with the item type.
            SonSuccess sonSuccess = api.deleteMember(helper.getAuthToken(), factorId, getItemType());
            return sonSuccess;
        }
    }

    /**
     * Two-column title/value row used for the username and name.
     */
    public class RowHolder extends BaseHolder {
        protected TextView titleView;
        protected TextView valueView;

        public RowHolder(View rootView) {
            super(rootView);
            titleView = (TextView) rootView.findViewById(R.id.title);
            valueView = (TextView) rootView.findViewById(R.id.value);
        }

        public void bind(PurchaseItem item) {
            this.titleView.setText(item.getTitle());
            this.valueView.setText(item.getValue());
        }
    }

    /**
     * Fetches the signed-in user's info and then moves on to the payment methods.
     */
    private class SignTask extends SonSuccessTask<Object, Void, SonSign> {
        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonSign sonSuccess) {
            if (isFinishing()) {
                return;
            }

            setLoading(false);

            // Server error detail gives a plain alert; other failures show a strip that retries
            // loadSign.
            if (sonSuccess.getErrorDetail() != null) {
                DialogPal.showMultiLineAlert(BuyActivity.this, getString(R.string.error), new String[]{
                        sonSuccess.getErrorDetail()});
            } else {
                showFactorRetryStrip(sonSuccess);
            }
        }

        @Override
        protected void onSuccess(SonSign sonSuccess) {
            if (isFinishing()) {
                return;
            }

            // Set before loadPaymentMethods so that showContent can build the user rows.
            sign = sonSuccess;
            // Loading stays on here; the next task keeps it on until its own result.
            loadPaymentMethods();
        }

        @Override
        protected SonSign doInBackground(Object... arg0) {
            JhubApi api = ApiService.getInstance();
            SonSign sonSign = api.getSignInfo(helper.getAuthToken());
            return sonSign;
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Checks the installed app version against the server list before any purchase step starts.
     */
    private class VersionCheckTask extends SonSuccessTask<Object, Void, SonVersionList> {

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonVersionList sonVersionList) {
            if (isFinishing()) {
                return;
            }

            setLoading(false);
            if (sonVersionList.getErrorDetail() != null) {
                DialogPal.showMultiLineAlert(BuyActivity.this, getString(R.string.error), new String[]{
                        sonVersionList.getErrorDetail()});
            } else {
                showVersionRetryStrip(sonVersionList);
            }
        }

        @Override
        protected void onSuccess(SonVersionList sonVersionList) {
            if (isFinishing()) {
                return;
            }

            // An up-to-date app continues with the purchase; otherwise isAppUpToDate has already
            // shown the upgrade alert.
            if (isAppUpToDate(sonVersionList)) {
                continuePurchase();
            } else {
                // show App update button, hide content
                setLoading(false);
            }
        }

        @Override
        protected SonVersionList doInBackground(Object... params) {
            JhubApi api = ApiService.getInstance();
            // The marketId string resource must hold a decimal number or Long.valueOf throws.
            SonVersionList sonVersions = api.getVersions(Long.valueOf(getString(R.string.marketId)));
            return sonVersions;
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Balance row for one wallet, reusing the RowHolder views.
     */
    public class WalletHolder extends RowHolder {

        public WalletHolder(View rootView) {
            super(rootView);
        }

        @Override
        public void bind(PurchaseItem item) {
            // Title is the cash label, a space, the wallet name and a colon.
            titleView.setText(getString(R.string.rial_cash).concat(" ").concat(item.getWallet().getName()).concat(":"));
            // The credit is formatted by formatTenthPrice, converted with toPersianDigits and
            // followed by the currency label.
            valueView.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatTenthPrice(item.getWallet().getCredit()))
                    .concat(" ").concat(getString(R.string.toman)));
        }
    }

    /**
     * View type ids handed to the adapter; they only need to be distinct.
     */
    private static final int TYPE_BUY_BUTTON_HOLDER = 21;
    private static final int TYPE_CONTENT_HOLDER = 20;
    private static final int TYPE_ROW_HOLDER = 19;

    private static final int TYPE_WALLET_HOLDER = 18;
    /**
     * Supplies auth tokens to the tasks and receives activity results in onActivityResult.
     */
    protected AuthTokenFetcher helper;
    /**
     * Registered in onResume and unregistered in onPause; it is the source of
     * onConnectionRestored.
     */
    private ConnectivityWatcher sessionHelper;
    protected ThemedActivityHelper controller;
    protected PlayerBarDecorator cacheHelper;

    /**
     * Null until SignTask succeeds and reset after sign-in, coupons or a cancelled request 22, so
     * the next resume refetches it.
     */
    protected SonSign sign;
    /**
     * Cached together with sign; while both are set the load methods show content without network
     * calls.
     */
    protected SonPaymentMethods paymentMethods;
    /**
     * Item of the last tapped buy button.
     */
    private PurchaseItem selectedItem;
    /**
     * Set by FactorTask and consumed by the purchase, checkout and reserve tasks and by dialPhone.
     */
    private Long factorId;

    /**
     * Read from the launching intent in onCreate; this and the next two fields are optional and
     * forwarded when non-null.
     */
    protected String developerPayload;
    protected Integer delayPayment;
    protected String sellerAppPackageName;
    /**
     * Set by startFactor and read when the factor arrives, and again when a factor error is
     * retried.
     */
    private String pendingMethod;

    /**
     * Only one network step runs at a time; each start method cancels the task held here before
     * replacing it.
     */
    protected SonSuccessTask<Object, Void, ? extends SonSuccess> currentTask;

    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("BuyActivity");

    /**
     * Hides any retry strip, cancels the running task and completes the CREDIT purchase with the
     * stored factorId.
     */
    private void startPurchase() {
        showStatus(false, null);

        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new PurchaseTask();
        currentTask.execute();
    }

    private void startCheckout() {
        showStatus(false, null);

        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new CheckoutTask();
        currentTask.execute();
    }

    private void startReserve() {
        showStatus(false, null);

        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new ReserveTask();
        currentTask.execute();
    }

    /**
     * ACTION_DIAL only fills in the dialer, so the user still places the call; request code 152 is
     * not handled specially, so returning finishes the activity.
     */
    private void dialPhone(Long factorId) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            // The dialed code is built by UssdCodeUtil from the factor id.
            callIntent.setData(Uri.parse("tel:" + UssdCodeUtil.buildUssdCode(factorId)));
            startActivityForResult(callIntent, 152);
        } catch (Exception e) {
            // Failures such as no dialer being present are logged and the buy buttons are enabled again.
            logger.error("unable to start dial activity", e);
            setLoading(false);
        }
    }

    /**
     * Stores the payment type as pendingMethod so FactorTask knows which step follows, then starts
     * the factor request.
     */
    private void startFactor(String type, Object arg) {
        showStatus(false, null);

        if (currentTask != null) {
            currentTask.cancel(true);
        }

        pendingMethod = type;
        currentTask = new FactorTask();
        // The optional argument is forwarded only when present.
        if (arg != null) {
            currentTask.execute(arg);
        } else {
            currentTask.execute();
        }
    }

    /**
     * Compares the installed version code with the first entry of the server list and shows or
     * hides the upgrade alert to match.
     */
    private boolean isAppUpToDate(SonVersionList sonVersions) {
        boolean result = false;
        try {

            // installed version of this app
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

            if (sonVersions.getVersions() != null && sonVersions.getVersions().size() > 0 &&
                    sonVersions.getVersions().get(0) != null &&
                    sonVersions.getVersions().get(0).getVersionCode() != null) {
                // Example: installed 40 against server 42 is false and shows the alert; installed
                // 42 against 42 is true.
                result = info.versionCode >= sonVersions.getVersions().get(0).getVersionCode();
            } else {
                // An empty list or a missing first version counts as up to date and returns
                // without touching the alert views.
                return true;
            }

        } catch (Exception e) {
            // Any failure, including package lookup, is treated as outdated, which shows the
            // upgrade alert.
            result = false;
        }

        // When outdated, the sign-in section and row list are hidden so only the upgrade alert
        // remains.
        View alert = findViewById(R.id.linAlertVersionUpgrade);
        if (!result) {
            alert.setVisibility(View.VISIBLE);
            findViewById(R.id.linSigninSection).setVisibility(View.GONE);
            getRecyclerView().setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textAlertVersionUpgrade)).setText(
                    getString(R.string.alert_upgrade_before_buy).concat("\n")
                            .concat(getString(R.string.alert_upgrade_before_buy2)));

            // The button opens this app's own store page by its market id and current version
            // code, then closes the buy screen.
            findViewById(R.id.btnGotoParshubContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = GeneralUtil.createContentIntent(BuyActivity.this, "APP", Long.valueOf(JHubApp.getMarketId()), null, null, null, null, null, getString(R.string.parshub), Long.valueOf(GeneralUtil.getVersionCode(BuyActivity.this)), null, null);

                    GeneralUtil.startActivityWithTransition(BuyActivity.this, intent, null);
                    finish();
                }
            });

        } else {
            alert.setVisibility(View.GONE);
        }
        return result;
    }

    /**
     * Opens the coupons screen through the app's own URI scheme, filtered by wallet type.
     */
    private void openCoupons(Long walletTypeId) {
        String uri = getString(R.string.schemeName) + "://menu/coupons?walletTypeId=" + walletTypeId;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Request code 20 clears the cached sign and methods on return, so the next resume reloads
        // credit.
        startActivityForResult(intent, 20);
    }

    /**
     * Hands the purchase to BuyBankWebActivity with the item, type and cell number; this
     * dereferences sign, so sign must be loaded.
     */
    private void openBankWeb() {
        Intent intent = new Intent(this, BuyBankWebActivity.class);

        intent.putExtra("PARAM_ITEM_ID", getItemId());
        intent.putExtra("PARAM_TYPE", getItemType());
        intent.putExtra("PARAM_CELL_NUMBER", sign.getCellPhoneNo());

        // Optional extras are added only when set, so the receiver can tell absent values apart.
        if (developerPayload != null) {
            intent.putExtra("developerPayload", developerPayload);
        }

        if (delayPayment != null) {
            intent.putExtra("delayPayment", delayPayment);
        }

        if (sellerAppPackageName != null) {
            intent.putExtra("sellerAppPackageName", sellerAppPackageName);
        }

        // Request code 21 falls into the default branch of onActivityResult, so returning finishes
        // this screen.
        startActivityForResult(intent, 21);
    }

    /**
     * Request code 23 clears the cached data on return so the newly signed-in user's data is
     * loaded.
     */
    private void openSignIn() {
        startActivityForResult(new Intent(this, SignInUpActivity.class), 23);
    }

    /**
     * The listener restarts the purchase with the same factorId and selectedItem.
     */
    private void showPurchaseError(SonSuccess failure) {
        DialogPal.showAlert(BuyActivity.this, getString(R.string.error), GeneralUtil.getErrorMessage(this, failure),
                getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        startPurchase();
                    }
                }, null);
    }

    /**
     * The listener reruns the checkout for the stored factorId.
     */
    private void showCheckoutError(SonSuccess failure) {
        DialogPal.showAlert(BuyActivity.this, getString(R.string.error), GeneralUtil.getErrorMessage(this, failure),
                getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        startCheckout();
                    }
                }, null);
    }

    /**
     * The listener reruns the reserve call for the stored factorId.
     */
    private void showReserveError(SonSuccess failure) {
        DialogPal.showAlert(BuyActivity.this, getString(R.string.error), GeneralUtil.getErrorMessage(this, failure),
                getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        startReserve();
                    }
                }, null);
    }

    /**
     * Retrying requests a new factor for the same method and does not repeat the device-info
     * update.
     */
    private void showFactorError(SonSuccess failure) {
        DialogPal.showAlert(BuyActivity.this, getString(R.string.error), GeneralUtil.getErrorMessage(this, failure),
                getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        startPayment(pendingMethod);
                    }
                }, null);
    }

    /**
     * visible false hides the strip; every start method calls it that way before its network step.
     */
    protected void showStatus(boolean visible, SonSuccess failureMessage) {
        GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), visible, failureMessage);
    }

    /**
     * Called from onCreate before the views exist, only when the launching intent carries data.
     */
    public abstract void handleDeepLink(Uri uri);

    public abstract Long getItemId();

    public abstract String getItemType();

    protected String getTitleText() {
        return getString(R.string.buy);
    }

    /**
     * Returns cached content when both pieces are loaded; otherwise fetches the payment methods
     * alone.
     */
    protected void loadPaymentMethods() {
        showStatus(false, null);

        if (sign != null && paymentMethods != null) {
            showContent();
            return;
        }

        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new PaymentMethodsTask();
        currentTask.execute();
    }

    /**
     * The version check runs only when sign or payment methods are missing; with both cached it
     * shows content at once.
     */
    private void refreshVersion() {
        showStatus(false, null);

        if (sign != null && paymentMethods != null) {
            showContent();
            return;
        }

        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new VersionCheckTask();
        currentTask.execute();
    }

    /**
     * Hook for subclasses, called by MTN buttons that do not start a factor; empty here.
     */
    public void onPurchaseStarted() {

    }

    /**
     * The helper sees every result first; the request code then decides whether to reset cached
     * data, recheck the permission or close the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        helper.onActivityResult(requestCode, resultCode);

        // Clearing sign and paymentMethods makes the refreshVersion in onResume, which runs after
        // this callback, reload everything.
        if (requestCode == 20 || (requestCode == 22 && resultCode == RESULT_CANCELED) ||
                requestCode == 23) {
            sign = null;
            paymentMethods = null;
        } else if (requestCode == 2544) {
            // Return from the permission settings screen: continue if granted, otherwise ask
            // again.
            if (PermissionUtil.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                onPermissionGranted();
            } else {
                requestPhonePermission();
            }
        } else {
            // Every other code, including 21 for bank web and 152 for the dialer, ends the screen.
            finish();
        }
    }

    /**
     * Cancels the running task so its result is not delivered after leaving.
     */
    @Override
    public void onBackPressed() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        super.onBackPressed();
    }

    /**
     * Setup order matters: deep link and helpers before super.onCreate, subclass content setup
     * before the layout, and the recycler only after setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Uri uri = GeneralUtil.cleanUri(getIntent().getData());
        if (uri != null) {
            // Lets the subclass read the item from the link before anything else runs.
            handleDeepLink(uri);
        }

        // The helpers are built and the theme applied before super.onCreate and setContentView.
        controller = new ThemedActivityHelper(this);
        helper = new AuthTokenFetcher(this);
        sessionHelper = new ConnectivityWatcher(this);
        initHelpers();

        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("developerPayload")) {
            developerPayload = getIntent().getStringExtra("developerPayload");
        }

        // Runs before setContentView, so subclass setup cannot look up views here.
        setupContent();

        setContentView(R.layout.buy_content_activity);
        cacheHelper = new PlayerBarDecorator(this);
        // The adapter is created here, so setLoading and showContent may run only afterwards.
        setupRecycler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released after destruction; onPause is the last callback that uses it.
        cacheHelper = null;
    }

    /**
     * Mirrors the registrations made in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sessionHelper.unregister(this);
        cacheHelper.unregisterReceivers();
    }

    /**
     * Only request 2544, the phone-state permission, is handled.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2544: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED
                        && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    // A permanent denial leads to the app's own permission request with an
                    // explanatory message instead of the system prompt.
                    PermissionUtil.requestPermission(this, getString(R.string.phone_permission), 2544);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted();
                } else {
                    // An empty or otherwise denied result asks again.
                    requestPhonePermission();
                }
            }
        }
    }

    /**
     * A restored connection reruns the load sequence from the version check.
     */
    @Override
    public void onConnectionRestored() {
        refreshVersion();
    }

    /**
     * Token delivery and the no-account path of continuePurchase both end in onPaymentRequested.
     */
    @Override
    public void onTokenReceived(String token) {
        onPaymentRequested();
    }

    /**
     * Subclass entry point once the version check passed and any auth token is available.
     */
    public abstract void onPaymentRequested();

    @Override
    protected void onResume() {
        super.onResume();
        sessionHelper.register(this);
        cacheHelper.registerReceivers();
        // Each resume restarts the sequence, which shows cached content directly when sign and
        // methods are already held.
        refreshVersion();
    }

    /**
     * Makes the back button visible and lets the theme controller bind its click handling.
     */
    public void showBackButton() {
        View view = findViewById(R.id.btnBack);
        view.setVisibility(View.VISIBLE);
        controller.bindButtons();
    }

    /**
     * Called during onCreate before the layout is set.
     */
    public abstract void setupContent();

    /**
     * Sets the title and attaches a fresh BuyAdapter; getAdapter relies on this adapter being
     * present.
     */
    protected void setupRecycler() {
        ((TextView) findViewById(R.id.textTitle)).setText(getTitleText());
        RecyclerView view = getRecyclerView();

        view.setHasFixedSize(false);
        // Fixed size is off because the row count changes with the user and the payment methods.
        view.setAdapter(new BuyAdapter(this));
        ((Button) findViewById(R.id.btnSignin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSignIn();
            }
        });

        showBackButton();
    }

    /**
     * Reached once the phone permission is granted; the marker makes FactorTask update device info
     * before requesting the MTN factor.
     */
    public void onPermissionGranted() {
        startFactor(PurchaseItem.TYPE_MTN, "UpdateDeviceInfo");
    }

    /**
     * Subclass handling for DARIC buttons.
     */
    public abstract void payByIpg();

    /**
     * With an account, authentication runs first and its token later triggers onPaymentRequested;
     * without one it goes straight there.
     */
    public void continuePurchase() {
        if (AccountUtil.getAccount() != null) {
            helper.startAuthentication();
        } else {
            onPaymentRequested();
        }
    }

    /**
     * Requests the phone-state permission if missing; the result arrives in
     * onRequestPermissionsResult or, via request 2544, in onActivityResult.
     */
    public void requestPhonePermission() {
        if (!PermissionUtil.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            PermissionUtil.requestPermissionWithRationale(this,
                    Manifest.permission.READ_PHONE_STATE, getString(R.string.phone_permission),
                    2544);
        } else {
            // Already granted: the MTN factor is requested without the device-info update.
            startPayment("MTN");
        }
    }

    /**
     * Starts the chain sign info, then payment methods, then content, unless both are already
     * cached.
     */
    protected void loadSign() {
        showStatus(false, null);

        if (sign != null && paymentMethods != null) {
            showContent();
            return;
        }

        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new SignTask();
        currentTask.execute();
    }

    private AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }

    /**
     * Casts the recycler's adapter, so it must be called only after setupRecycler.
     */
    private BuyAdapter getAdapter() {
        return (BuyAdapter) getRecyclerView().getAdapter();
    }

    /**
     * Plain entry into the factor request with no marker argument.
     */
    protected void startPayment(String type) {
        startFactor(type, null);
    }

    /**
     * flag true means work in progress: buttons are disabled and the progress view shown.
     */
    public void setLoading(boolean flag) {
        // The negation makes the adapter's flag mean buttons enabled.
        getAdapter().setLoading(!flag);
        findViewById(R.id.progressOnscreen).setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Theme is applied during onCreate before super.onCreate.
     */
    public void initHelpers() {
        controller.applyTheme();
    }

    /**
     * Without a sign the sign-in section is shown, but the rows are still built from the payment
     * methods.
     */
    protected void showContent() {
        if (sign == null) {
            findViewById(R.id.linSigninSection).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSignin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSignIn();
                }
            });
        } else {
            findViewById(R.id.linSigninSection).setVisibility(View.GONE);
        }

        // Requires paymentMethods to be set, as buildRows iterates its methods.
        getAdapter().buildRows();
        getRecyclerView().setVisibility(View.VISIBLE);
    }
}
