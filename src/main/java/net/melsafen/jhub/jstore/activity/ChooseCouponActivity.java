/*
 * Shows a grid of redeemable coupons fetched from the API, or jumps straight to one coupon's
 * purchase page when the launching URI carries an index. onCreate reads the index and walletTypeId
 * from the URI. onResume registers the connectivity and player-bar receivers and calls refresh,
 * which asks AuthTokenFetcher to authenticate. onTokenReceived then starts LoadCouponsTask, but
 * only while no list is cached. The task's success either redirects or fills CouponAdapter, and
 * its failure shows a retry strip whose click reloads. Picking a coupon opens a scheme URI and
 * finishes this screen.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonRedeem;
import net.melsafen.jhub.json.SonRedeemList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.RedeemViewHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ToastUtils;

public class ChooseCouponActivity extends BaseActivity
        implements AuthTokenListener, ConnectionListener, RedeemViewHolder.OnRedeemClickListener {

    protected AuthTokenFetcher presenter;
    protected PlayerBarDecorator observer;
    ConnectivityWatcher sessionTracker;
    /**
     * Cached response, set on the first successful load; while it is non-null, later token
     * callbacks do not reload.
     */
    private SonRedeemList redeemList;
    /**
     * One-based index from the second URI path segment; null means show the full list.
     */
    private Integer selectedIndex;
    /**
     * Stays null when the query parameter is absent or not numeric, and is passed to
     * getRedeemHistory either way.
     */
    private Long walletTypeId;
    /**
     * The load started most recently; loadCoupons and onBackPressed cancel it.
     */
    private SonSuccessTask<Void, Void, ? extends SonSuccess> loadTask;

    public ChooseCouponActivity() {
        LoggerFactory.getInstance().getLogger("ChooseCouponActivity");
    }

    /**
     * selectedIndex is one-based, so a path segment of 3 picks element 2. Any failure here,
     * including an index outside the list, clears the selection and shows the full list instead of
     * opening a page.
     */
    private void redirectToCoupon(List<SonRedeem> redeemList) {
        try {
            SonRedeem choosenCoupon = redeemList.get(selectedIndex - 1);
            // Same <scheme>://menu/buycoupon/<articleId> form that onRedeemClick opens.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.schemeName) + "://menu/buycoupon/"
                    + choosenCoupon.getArticleId()));
            startActivity(intent);
            finish();
        } catch (Exception e) {
            selectedIndex = null;
            getCouponAdapter().addCoupons(redeemList);
        }
    }

    public void setProgressVisible(boolean active) {
        findViewById(R.id.progressOnscreen).setVisibility(active ? View.VISIBLE : View.GONE);
    }

    private void showError(SonSuccess sonSuccess) {
        // The strip's click listener is set again on every failure; clicking hides the strip and
        // starts a fresh load.
        showRetryStrip(true, sonSuccess);

        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRetryStrip(false, null);
                loadCoupons();
            }
        });
    }

    private void showRetryStrip(boolean show, SonSuccess sonSuccess) {
        GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, sonSuccess);
    }

    private void showInvalidParameters() {
        ToastUtils.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
        ChooseCouponActivity.this.finish();
    }

    private void initRecyclerView() {
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.buy_credit);
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        CouponAdapter couponAdapter = new CouponAdapter(this, new ArrayList<SonRedeem>());
        recyclerView.setAdapter(couponAdapter);
    }

    private void loadCoupons() {
        // Clears any earlier error strip before the new attempt.
        showRetryStrip(false, null);

        // A pending earlier task is cancelled before its replacement is created and stored.
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new LoadCouponsTask();
        loadTask.execute();
    }

    @Override
    public void onConnectionRestored() {
        showRetryStrip(false, null);
        // Re-authenticates; coupons are fetched again only if no list has been cached yet.
        refresh();
    }

    @Override
    public void onRedeemClick(View itemView, SonRedeem redeem) {
        GeneralUtil.startActivityWithTransition(this, new Intent(Intent.ACTION_VIEW, Uri.parse(
                getString(R.string.schemeName) + "://menu/buycoupon/"
                        + redeem.getArticleId())), itemView);

        finish();
    }

    @Override
    public void onTokenReceived(String authToken) {
        // The guard keeps each resume, which calls refresh, from appending the same coupons to the
        // adapter again.
        if (redeemList == null)
            loadCoupons();
    }

    public void refresh() {
        // The token comes back through onTokenReceived, which decides whether to load.
        presenter.startAuthentication();
    }

    protected CouponAdapter getCouponAdapter() {
        // The cast relies on initRecyclerView having installed a CouponAdapter, so it only works
        // after onCreate has set the layout.
        return (CouponAdapter) getRecyclerView().getAdapter();
    }

    protected AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The presenter sees every result first; request code 152 additionally finishes this
        // screen.
        presenter.onActivityResult(requestCode, resultCode);

        switch (requestCode) {
            case 152:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Stops a pending load before leaving, so its callbacks find the activity finishing.
        if (loadTask != null)
            loadTask.cancel(true);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        presenter = new AuthTokenFetcher(this);
        sessionTracker = new ConnectivityWatcher(this);

        // get extra from intent
        Intent intent = getIntent();
        // The URI is read before super.onCreate, so selectedIndex and walletTypeId are set before
        // any token callback can start a load.
        Uri data = GeneralUtil.cleanUri(intent.getData());
        if (data != null) {
            List<String> pathSegments = data.getPathSegments();
            // For a path such as /x/3 the segments are [x, 3], so selectedIndex becomes 3; with
            // fewer than two segments it stays null and the list is shown.
            if (pathSegments.size() > 1) {
                try {
                    selectedIndex = Integer.parseInt(pathSegments.get(1));
                } catch (Exception e) {
                    // A non-numeric segment shows a toast and finishes the activity, though the
                    // rest of onCreate still runs.
                    showInvalidParameters();
                }
            }

            try {
                // A missing parameter makes Long.valueOf throw, which is swallowed, leaving
                // walletTypeId null.
                walletTypeId = Long.valueOf(data.getQueryParameter("walletTypeId"));
            } catch (Exception e) {
            }
        }

        super.onCreate(savedInstanceState);

        setTheme(R.style.global);
        ThemedActivityHelper.setTranslucentStatus(this);
        setContentView(R.layout.choose_coupon);

        // Created after setContentView; onResume and onPause register and unregister its
        // receivers.
        observer = new PlayerBarDecorator(this);

        initRecyclerView();

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChooseCouponActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        observer = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register calls in onResume.
        sessionTracker.unregister(this);
        observer.unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sessionTracker.register(this);
        observer.registerReceivers();
        // Runs on every resume, including the first, which is how the initial load is triggered.
        refresh();
    }

    private class CouponAdapter extends RecyclerView.Adapter<BaseHolder> {
        protected List<SonRedeem> coupons = new ArrayList<>();

        public CouponAdapter(Context context, ArrayList<SonRedeem> redeemList) {
            // The list passed in replaces the field's initial list, so later additions go into the
            // list initRecyclerView supplied.
            coupons = redeemList;
        }

        @Override
        public int getItemCount() {
            return coupons.size();
        }

        public void addCoupons(List<SonRedeem> redeemList) {
            // Appends rather than replaces; the cached-list guard keeps one activity from loading
            // twice after a success.
            coupons.addAll(redeemList);
            getCouponAdapter().notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            SonRedeem coupon = coupons.get(position);

            RowViewFactory.bindViewHolder(holder, coupon, null);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports type 443, which onCreateViewHolder hands on to RowViewFactory.
            return 443;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The activity is passed both as the context and as the next argument.
            return RowViewFactory.createViewHolder(ChooseCouponActivity.this, ChooseCouponActivity.this, parent, viewType, null);
        }
    }

    private class LoadCouponsTask extends SonSuccessTask<Void, Void, SonRedeemList> {

        @Override
        protected SonRedeemList doInBackground(Void... voids) {
            JhubApi publicService = ApiService.getInstance();
            // Uses whatever token the presenter holds when the task runs, plus a walletTypeId that
            // may be null.
            return publicService.getRedeemHistory(presenter.getAuthToken(), walletTypeId);
        }

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonRedeemList sonSuccess) {
            // Results arriving after the activity starts finishing, for example after back or a
            // redirect, are dropped.
            if (isFinishing())
                return;

            setProgressVisible(false);

            showError(sonSuccess);
        }

        @Override
        protected void onSuccess(SonRedeemList sonRSuccess) {
            if (isFinishing())
                return;

            setProgressVisible(false);

            redeemList = sonRSuccess;

            // A URI index takes precedence over showing the list.
            if (selectedIndex != null)
                redirectToCoupon(redeemList.getSonRedeems());
            else
                getCouponAdapter().addCoupons(redeemList.getSonRedeems());
        }

        @Override
        protected void onPreExecute() {
            // The progress indicator shown here is hidden again on both success and failure.
            setProgressVisible(true);
        }
    }

}
