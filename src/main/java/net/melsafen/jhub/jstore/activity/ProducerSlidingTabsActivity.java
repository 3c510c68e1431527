/*
 * Shows a producer's page: a header with a thumbnail, a title and an optional website link, above
 * a tabbed pager. The pager has one tab per content collection, plus a final info tab when the
 * producer has a non-blank description or short description. onCreate can also be reached from a
 * collection link. Its id and type query parameters are checked and copied into the same intent
 * extras that a normal launch uses. A task sends the producer id, collection id and type to the
 * API. On success it stores the response in products, which bindProducer and the pager adapter
 * then read. On failure it shows a retry strip or, for one error code, a dialog that closes the
 * screen.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.FormatException;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.content.res.AppCompatResources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.picture.RoundedPicture;
import net.melsafen.jhub.json.SonContentCollection;
import net.melsafen.jhub.json.SonProducer;
import net.melsafen.jhub.json.SonProducts;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.CollectionFragment;
import net.melsafen.jhub.jstore.fragment.ProducerInfoFragment;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.ToastUtils;

@TrackedName(value = "Producer")
public class ProducerSlidingTabsActivity extends BasePagerActivity implements
        ActivityFlag, ConnectionListener {

    /**
     * Created in onCreate before super.onCreate; it applies the theme and binds the header
     * buttons.
     */
    public ThemedActivityHelper controller;
    protected PlayerBarDecorator presenter;

    /**
     * These three stay null unless the matching intent extras exist, and they are passed unchanged
     * to the API request.
     */
    private Long producerId;
    private Long collectionId;
    private String collectionType;
    private TextView titleView;

    /**
     * Null until the first successful load. getCollectionIndex and bindProducer need it set, and
     * onConnectionRestored uses null to decide whether to reload.
     */
    private SonProducts products;
    /**
     * Holds the last task started, so a new load or onDestroy can cancel it.
     */
    private ProducerLoadTask loadTask;
    private ConnectivityWatcher eventRegistry;

    public ProducerSlidingTabsActivity() {
        LoggerFactory.getInstance().getLogger("ProducerSlidingTabsActivity");
    }

    /**
     * Even when finishing straight away, onCreate must still call through to super.onCreate, as
     * Android requires of every Activity; the toast then reports the bad link.
     */
    private void abortWithError(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastUtils
                .makeText(this, getString(R.string.invalid_parameters),
                        Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Any task still running is cancelled first, and a fresh task object is made each time, so
     * only the newest request stays active.
     */
    private void loadProducts() {
        showRetry(false, null);
        setProgressVisible(true);

        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new ProducerLoadTask();
        loadTask.execute();
    }

    /**
     * Picks the tab to open: the index of the collection whose id equals collectionId, otherwise
     * the last page. With three collections and a description there are four pages, and this
     * returns 3, the info tab. With no collections and no description, max clamps -1 to 0. It must
     * only run after products is set.
     */
    private int getCollectionIndex() {
        if (collectionId != null)
            for (int i = 0; i < products.getContentCollections().size(); i++) {
                if (products.getContentCollections().get(i).getId().equals(collectionId)) {
                    return i;
                }
            }
        return Math.max(0, products.getContentCollections().size() - 1 + (hasDescription() ? 1 : 0));
    }

    /**
     * Whitespace-only text counts as absent, so a description of "  " gives no info tab; getCount,
     * getItem and getPageTitle all depend on this answer.
     */
    private boolean hasDescription() {
        return (products != null)
                && ((products.getProducer().getDescription() != null && !TextUtils
                .isEmpty(products.getProducer().getDescription().trim()))
                || (products.getProducer().getShortDesc() != null && !TextUtils
                .isEmpty(products.getProducer().getShortDesc().trim())));
    }

    @Override
    public void onConnectionRestored() {
        // If no data has arrived yet, the whole load is retried; once the pager exists, its
        // fragments are asked to load instead.
        showRetry(false, null);
        if (products == null) {
            loadProducts();
        } else {
            BaseFragment.loadAll(getSupportFragmentManager());
        }

    }

    public void setProgressVisible(boolean isVisible) {
        findViewById(R.id.main_progress).setVisibility(
                isVisible ? View.VISIBLE : View.GONE);
    }

    protected void showRetry(boolean show, SonSuccess sonSuccess) {
        GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, sonSuccess);
    }

    @Override
    protected ViewPager getViewPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    public void showError(SonSuccess sonSuccess) {
        showRetry(true, sonSuccess);
        // The listener is replaced on each error, so one tap hides the strip and starts
        // loadProducts again.
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRetry(false, null);
                loadProducts();
            }
        });
    }

    public void showProducerData() {
        bindProducer();
    }

    public void showContent() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        controller.bindButtons();
    }

    protected void initLayout() {
        setContentView(R.layout.producer_slidingtabs_activity);
        ((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.from_publisher));
        titleView = (TextView) findViewById(R.id.contentTitle);
        // Binds the back button and the themed buttons right after the layout is inflated.
        showContent();
    }

    /**
     * onCreate also calls this before any task exists, and there it only hides the progress bar.
     */
    public void cancelLoad() {
        setProgressVisible(false);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    private class ProducerLoadTask extends SonSuccessTask<Void, Void, SonProducts> {

        @Override
        protected SonProducts doInBackground(Void... voids) {
            // The ids and type read in onCreate are sent as they are, including any that are still
            // null.
            return ApiService.getInstance().getProductsByItem(producerId, collectionId,
                    collectionType);
        }

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonProducts sonCollectionProducts) {
            // A response that arrives after the activity has started finishing is ignored, so no
            // views are touched.
            if (isFinishing())
                return;
            setProgressVisible(false);
            // Error code 120 gets an alert whose dismissal closes the screen; every other failure
            // shows the retry strip instead.
            if (sonCollectionProducts.getErrorCode() == 120) {
                DialogPal.showAlert(ProducerSlidingTabsActivity.this,
                        getString(R.string.error),
                        getString(R.string.invalid_collection), new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ProducerSlidingTabsActivity.this.finish();
                            }
                        });
            } else {
                showError(sonCollectionProducts);
                setProgressVisible(false);
            }
        }

        @Override
        protected void onSuccess(SonProducts sonCollectionProducts) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            // The response must be stored before binding, because bindProducer and the adapter
            // read products.
            products = sonCollectionProducts;
            showProducerData();
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

    public void bindProducer() {
        final StoreThumbView imgThumb = (StoreThumbView) findViewById(R.id.imgThumb);

        // A producer whose type equals "real", ignoring case, gets the person icon as a
        // placeholder; every other type gets the business icon. Both are tinted gray.
        imgThumb.setBackgroundDrawable(GeneralUtil.getTintedDrawable(products.getProducer().getType().equalsIgnoreCase("real") ? R.drawable.ic_account_circle_black : R.drawable.ic_business_black, R.color.gray_400));

        LazyPicture lazyPicture = imgThumb.getLazyPicture();
        // A picture already attached to the view is reused; otherwise a rounded one is created.
        if (lazyPicture == null)
            lazyPicture = new RoundedPicture();
        lazyPicture.loadThumbnail(products.getProducer().getId());
        imgThumb.setImageDrawable(lazyPicture);

        final TextView webSite = (TextView) findViewById(R.id.textWebSite);
        String site = products.getProducer().getSite();
        if (site != null && site.length() > 0) {
            if (!site.toLowerCase().startsWith("http://") && !site.toLowerCase().startsWith("https://")) {
                site = "http://" + site;
            }
            webSite.setText(site);
            webSite.setVisibility(View.VISIBLE);
            webSite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The url is read back from the view text, which holds the address as
                    // normalised above.
                    String url = webSite.getText().toString();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // If no viewer can be started, for instance when no app handles the link, the
                    // exception is printed and ignored.
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            webSite.setVisibility(View.GONE);
        }
        findViewById(R.id.content_bg_out_of_scroller).setVisibility(View.VISIBLE);

        titleView.setText(products.getProducer().getTitle());

        ViewPager mViewPager = getViewPager();

        ProducerPagerAdapter agenda = new ProducerPagerAdapter(products.getContentCollections(),
                products.getProducer(), getSupportFragmentManager());
        mViewPager.setAdapter(agenda);
        // The starting tab is selected before the listeners below are added, so this first
        // selection is not reported to the loadAt listener.
        mViewPager.setCurrentItem(getCollectionIndex());
        // Keeps up to ten pages alive on each side of the current one, or fewer when the pager has
        // fewer pages.
        mViewPager.setOffscreenPageLimit(Math.min(getViewPager().getAdapter().getCount(), 10));
        mViewPager.addOnPageChangeListener(pageChangeListener);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each newly selected page is told through BaseFragment to load its content.
                BaseFragment.loadAt(getSupportFragmentManager(), position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Give the TabLayout the ViewPager
        TabLayout mSlidingTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // The tabs take their labels from the adapter's getPageTitle.
        mSlidingTabLayout.setupWithViewPager(mViewPager);
        GeneralUtil.styleTabLayout(mSlidingTabLayout);
        findViewById(R.id.sliding_tabs).setVisibility(View.VISIBLE);
        findViewById(R.id.viewpager).setVisibility(View.VISIBLE);
    }

    class ProducerPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * getItem and getPageTitle index this list directly by position; the one extra position at
         * the end maps to the info tab.
         */
        private List<SonContentCollection> collections = new ArrayList<>();
        private SonProducer producer;

        ProducerPagerAdapter(List<SonContentCollection> collections, SonProducer producer,
                             FragmentManager fm) {
            super(fm);
            this.collections = collections;
            this.producer = producer;
        }

        private Drawable getCollectionIcon(int index) {
            return AppCompatResources.getDrawable(getBaseContext(), GeneralUtil.getDashboardIcon(collections.get(index).getType()));
        }

        @Override
        public int getCount() {
            // For example, four collections plus a description give five pages, at positions 0 to
            // 4.
            return collections.size() + (hasDescription() ? 1 : 0);
        }

        // The last tab holds the producer info when a description exists
        @Override
        public Fragment getItem(int position) {

            if (hasDescription() && (position == getCount() - 1))
                return ProducerInfoFragment.newInstance(position, producer);
            else
                return CollectionFragment.newInstance(position, collections.get(position));
        }

        public CharSequence getPageTitle(int position) {
            CharSequence title;
            // Uses the same test as getItem, so the info tab's title and its fragment share the
            // last position.
            if (hasDescription() && (position == getCount() - 1))
                title = getString(R.string.producer_info);
            else {
                Drawable drawable = getCollectionIcon(position);
                drawable.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.gray_400), PorterDuff.Mode.SRC_ATOP);
                // An ImageSpan draws only once its drawable has bounds; the intrinsic size keeps
                // the icon unscaled.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
                // Three leading spaces make room for the icon: the span draws over the first
                // character, and the other two leave a gap before the title.
                title = new SpannableString("   " + collections.get(position).getTitle());
                ((SpannableString) title).setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            return title;
        }
    }

    public void refreshContent() {
        controller.applyTheme();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A non-null data uri is treated as a collection link. It is accepted only when the host
        // is "collection", both id and type query parameters are present, the upper-cased type is
        // known, and the id parses as a Long. Anything else ends the activity through
        // abortWithError.
        Uri url = GeneralUtil.cleanUri(getIntent().getData());
        if (url != null) {
            boolean isCollection = "collection".equals(url.getHost());
            String value = null;
            String type = null;
            if (isCollection) {
                value = url.getQueryParameter("id");
                type = url.getQueryParameter("type");
            }
            if (value != null && type != null) {
                try {
                    if (GeneralUtil.isKnownContentType(type.toUpperCase())) {
                        getIntent().putExtra("PARAM_CONTENT_TYPE",
                                type.toUpperCase());
                        getIntent().putExtra("PARAM_COLLECTION_ID",
                                Long.valueOf(value));
                    } else {
                        // Thrown so that an unknown type shares the catch below, which also
                        // handles a non-numeric id from Long.valueOf.
                        throw new FormatException();
                    }
                } catch (Exception e) {
                    abortWithError(savedInstanceState);
                    return;
                }
            } else {
                abortWithError(savedInstanceState);
                return;
            }

        }

        // The theme helper is created and applied before super.onCreate runs.
        controller = new ThemedActivityHelper(this);
        refreshContent();

        super.onCreate(savedInstanceState);
        eventRegistry = new ConnectivityWatcher(this);

        // Values copied from a link land in these same extras, so both ways of launching are read
        // the same way.
        if (getIntent().hasExtra("PARAM_PRODUCER_ID")) {
            producerId = getIntent().getLongExtra("PARAM_PRODUCER_ID", 0l);
        }
        if (getIntent().hasExtra("PARAM_COLLECTION_ID")) {
            collectionId = getIntent().getLongExtra("PARAM_COLLECTION_ID", 0l);
            collectionType = getIntent().getStringExtra("PARAM_CONTENT_TYPE");
        }

        initLayout();
        presenter = new PlayerBarDecorator(this);
        cancelLoad();

        // The header background, the tabs and the pager stay hidden until bindProducer shows them
        // after a successful load.
        findViewById(R.id.content_bg_out_of_scroller).setVisibility(View.GONE);
        findViewById(R.id.sliding_tabs).setVisibility(View.GONE);
        findViewById(R.id.viewpager).setVisibility(View.GONE);

        loadProducts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter = null;

        // The running load is cancelled together with the activity.
        if (loadTask != null)
            loadTask.cancel(true);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes what onPostResume registers, so the receivers stay registered only between
        // resume and pause.
        eventRegistry.unregister(this);
        presenter.unregisterReceivers();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        eventRegistry.register(this);
        presenter.registerReceivers();
    }

}
