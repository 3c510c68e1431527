/*
 * Shows one category's items as a paged list, with optional order and filter buttons that are
 * switched on by dividing an integer mask. newInstance packs every parameter into the argument
 * bundle. setupViews reads those arguments back, falls back to per-content-type preferences for
 * missing choices, and wires the buttons. Each dialog choice changes the shared sort or filter
 * fields and calls onVisible, which saves the choices, refreshes the labels, clears the adapter
 * and reloads. loadData runs ListLoadTask, whose result goes through onListLoaded to showResults,
 * and onIndexSelected asks for the next page as scrolling nears the end.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.CategoryActivity;
import net.melsafen.jhub.listeners.IndexCallback;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.adapter.ItemAdapter;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ChoiceDialog;

@TrackedName("List")
public class ListFragment extends PagedListFragment implements IndexCallback {
    /**
     * Set in setupViews from filterMask. These flags decide which buttons exist, which choices
     * onVisible saves and which parts updateFilterLabels writes.
     */
    private boolean hasNationalityFilter;
    private boolean hasPaymentFilter;
    private boolean hasOrderButton;

    protected long categoryId;
    /**
     * Single-letter codes sent to ApiService. For both filters, "d" is stored when both options or
     * neither option is checked in the filter dialog.
     */
    protected String nationalityFilter;
    protected String paymentFilter;
    protected String promoVideo;
    protected String sortOrder;
    protected String boundary;

    /**
     * A control is enabled when its divisor divides this value (2 payment, 3 nationality, 5 order,
     * 7 forced view type). For example 30 enables payment, nationality and order, and the default
     * 0 is divisible by every divisor, so it enables all of them.
     */
    protected int filterMask;

    /**
     * Only cancelled in onVisible when it is not null.
     */
    protected SonSuccessTask<Void, Void, ? extends SonSuccess> loadTask4;

    public ListFragment() {
        LoggerFactory.getInstance().getLogger("ListActivity");
        // Stays -1 until setupViews reads PARAM_CAT_ID from the arguments.
        categoryId = -1L;
    }

    /**
     * cat_id and filterMask are unboxed by putLong and putInt, so passing null for either throws
     * NullPointerException.
     */
    public static Fragment newInstance(int tabNo, String contentType, String cat_title, Long cat_id,
                                       String promoVideo, Integer filterMask, String order, String paid, String country,
                                       String boundary) {

        Fragment fragment = new ListFragment();
        // The keys written below must match, spelling included, the ones setupViews reads back.
        Bundle args = BaseFragment.createArguments(tabNo);
        args.putString("contentType", contentType);
        args.putString("PARAM_CAT_TITLE", cat_title);
        args.putLong("PARAM_CAT_ID", cat_id);
        args.putString("PARAM_PVIDEO", promoVideo);
        args.putInt("PARAM_FILTER_MASK", filterMask);
        args.putString("PARAM_SORT", order);
        args.putString("PARAM_PAYMENT", paid);
        args.putString("PARAM_NATINALITY", country);
        args.putString("PARAM_BOUNDRY", boundary);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupButtons(final boolean countryFilter, final boolean payment, final boolean order) {
        final View orderBtn = getView().findViewById(R.id.order_btn);
        if (order) {
            ((Button) orderBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // handle order selection
                    List<String> checkedItems = new ArrayList<String>();
                    List<String> displayValues = new ArrayList<String>();
                    List<String> keyValues = new ArrayList<String>();
                    // Pre-checks the current sort code, so the dialog opens on the active order.
                    checkedItems.add(sortOrder);
                    // Paid-style titles are used when the payment code is "i" or "p".
                    // updateFilterLabels tests the same condition for the "f" order.
                    if (paymentFilter.equals("i") || paymentFilter.equals("p")) {
                        displayValues.addAll(Arrays.asList(getResources().getStringArray(R.array.arr_list_order_paid_title)));
                    } else {
                        displayValues.addAll(Arrays.asList(getResources().getStringArray(R.array.arr_list_order_title)));
                    }
                    // Keys are paired with the display titles by position, so the title arrays
                    // must list their entries in the order a, f, n, r.
                    keyValues.add("a");
                    keyValues.add("f");
                    keyValues.add("n");
                    keyValues.add("r");
                    ChoiceDialog filterDialog = new ChoiceDialog(getContext(), getString(R.string.order_by), displayValues, keyValues, checkedItems, new ChoiceDialog.OnItemChosenListener() {
                        @Override
                        public void onItemChosen(int which, String checkedItem) {
                            // Stores the picked key and reloads through onVisible, which also
                            // saves it to preferences.
                            sortOrder = checkedItem;
                            ListFragment.this.onVisible();
                        }
                    });
                    filterDialog.show();
                }
            });
        } else {
            orderBtn.setVisibility(View.GONE);
        }

        // The filter button is hidden only when both filters are off.
        if (!countryFilter && !payment) {
            getView().findViewById(R.id.filter_btn).setVisibility(View.GONE);
        } else {
            ((Button) getView().findViewById(R.id.filter_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> checkedItems = new ArrayList<String>();
                    List<String> displayValues = new ArrayList<String>();
                    List<String> keyValues = new ArrayList<String>();
                    // Keys get an "n_" or "p_" prefix so both groups can share one dialog without
                    // clashing. A stored "d" pre-checks both options of its group.
                    if (countryFilter) {
                        if (!nationalityFilter.equals("d")) {
                            checkedItems.add("n_" + nationalityFilter);
                        } else {
                            checkedItems.add("n_i");
                            checkedItems.add("n_f");
                        }
                        // Titles are appended in the same order as their keys, so each array's
                        // entries line up with n_i, n_f and then p_f, p_p.
                        displayValues.addAll(Arrays.asList(getResources().getStringArray(R.array.arr_filter_country)));
                        keyValues.add("n_i");
                        keyValues.add("n_f");
                    }
                    if (payment) {
                        if (!paymentFilter.equals("d")) {
                            checkedItems.add("p_" + paymentFilter);
                        } else {
                            checkedItems.add("p_f");
                            checkedItems.add("p_p");
                        }
                        displayValues.addAll(Arrays.asList(getResources().getStringArray(R.array.arr_filter_free_commercial)));
                        keyValues.add("p_f");
                        keyValues.add("p_p");
                    }

                    ChoiceDialog filterDialog = new ChoiceDialog(getContext(), getString(R.string.filter_by), displayValues, keyValues, checkedItems, new ChoiceDialog.OnSelectionConfirmedListener() {
                        @Override
                        public void onConfirm(List<Integer> which, List<String> checkedItems) {
                            if (countryFilter) {
                                // Collapses the checked keys back to one code. For example, only
                                // n_i checked gives "i", while both or neither gives "d".
                                if ((checkedItems.contains("n_i") && checkedItems.contains("n_f")) || (
                                        (!checkedItems.contains("n_i")) && (!checkedItems.contains("n_f")))) {
                                    nationalityFilter = "d";
                                } else if (checkedItems.contains("n_i")) {
                                    nationalityFilter = "i";
                                } else if (checkedItems.contains("n_f")) {
                                    nationalityFilter = "f";
                                }
                            }

                            if (payment) {
                                // Same rule for payment. For example, p_f and p_p both checked
                                // gives "d".
                                if ((checkedItems.contains("p_f") && checkedItems.contains("p_p")) || (
                                        (!checkedItems.contains("p_f")) && (!checkedItems.contains("p_p")))) {
                                    paymentFilter = "d";
                                } else if (checkedItems.contains("p_f")) {
                                    paymentFilter = "f";
                                } else if (checkedItems.contains("p_p")) {
                                    paymentFilter = "p";
                                }
                            }
                            ListFragment.this.onVisible();
                        }
                    });
                    filterDialog.show();
                }
            });
        }

        // The whole filter bar is hidden only when all three controls are off.
        if (!countryFilter && !payment && !order) {
            getView().findViewById(R.id.linFilter).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.linFilter).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the two button texts from the current codes. A "d" filter or an unknown code adds
     * nothing, leaving only the prefix. Payment "i" shares the title at index 0 with "f". This
     * needs the view, so it can only run after onViewCreated.
     */
    private void updateFilterLabels() {
        // update filter order labels
        StringBuffer sb = new StringBuffer();
        sb.append(getString(R.string.filter_by)).append(" ");
        String instruction;
        if (this.hasNationalityFilter) {
            switch (this.nationalityFilter) {
                case "i":
                    instruction = getResources().getStringArray(R.array.arr_filter_country)[0];
                    sb.append(instruction).append(" ");
                    break;
                case "f":
                    instruction = getResources().getStringArray(R.array.arr_filter_country)[1];
                    sb.append(instruction).append(" ");
                    break;
            }
        }
        if (this.hasPaymentFilter) {
            switch (this.paymentFilter) {
                case "i":
                case "f":
                    instruction = getResources().getStringArray(R.array.arr_filter_free_commercial)[0];
                    sb.append(instruction).append(" ");
                    break;
                case "p":
                    instruction = getResources().getStringArray(R.array.arr_filter_free_commercial)[1];
                    sb.append(instruction).append(" ");
                    break;
            }
        }
        ((Button) getView().findViewById(R.id.filter_btn)).setText(sb.toString());
        // Starts a fresh buffer so the order label does not include the filter text.
        sb = new StringBuffer();
        sb.append(getString(R.string.order_by)).append(" ");

        switch (this.sortOrder) {
            case "r":
                instruction = getResources().getStringArray(R.array.arr_sort_list)[2];
                sb.append(instruction).append(" ");
                break;
            case "a":
                instruction = getResources().getStringArray(R.array.arr_sort_list)[0];
                sb.append(instruction).append(" ");
                break;
            case "n":
                instruction = getResources().getStringArray(R.array.arr_sort_list)[1];
                sb.append(instruction).append(" ");
                break;
            case "f":
                // Order "f" uses index 4 when the payment code is "i" or "p", and index 3
                // otherwise. For example, "f" with payment "d" shows the entry at index 3.
                if (this.paymentFilter.equals("i") || this.paymentFilter.equals("p"))
                    instruction = getResources().getStringArray(R.array.arr_sort_list)[4];
                else
                    instruction = getResources().getStringArray(R.array.arr_sort_list)[3];
                sb.append(instruction).append(" ");
                break;
        }
        ((Button) getView().findViewById(R.id.order_btn)).setText(sb.toString());
    }

    @Override
    public void onIndexSelected(int index) {
        // Asks for the next page only when the reported index exactly equals itemCount minus
        // pageSize/threshold, using integer division. For example, 40 items, page size 20 and
        // threshold 4 trigger at index 35.
        if (index == getPageAdapter().getItemCount() - (getPageAdapter().getPageSize().intValue() / getPageAdapter().getLoadThreshold())) {
            requestLoad();
        }
    }

    public void onListLoaded(SonList list) {
        // True only for the first page after onVisible cleared the adapter, so the setup below
        // runs once per reload.
        if (getPageAdapter().getItems().size() == 0) {
            // A mask divisible by 7, including 0, makes ItemAdapter use forced view type 440.
            if (filterMask % 7 == 0) {
                ((ItemAdapter) getPageAdapter()).setForcedViewType(440);
            }
            // category description as the first item
            if (list.getDescAssetId() != null) {
                // Builds a description item of type 17 from the list's description fields and puts
                // it at position 0, ahead of the page items.
                SonItem cat_desc = new SonItem();
                cat_desc.setAssetId(list.getDescAssetId());
                cat_desc.setCoverDesc(list.getDescText());
                cat_desc.setCoverTextColor(list.getTextColor());
                cat_desc.setItemType(17);
                getPageAdapter().getItems().add(0, cat_desc);
            }

        }
        // Passes only the page's items; the description item was already inserted directly into
        // the adapter list.
        super.showResults(list.getItems(), null);
    }

    @Override
    public void onVisible() {
        // Saves the choices first, then refreshes the labels, then cancels, clears and reloads, so
        // the stored and shown state match the request being made.
        getView().findViewById(R.id.notification_relative).setVisibility(View.GONE);
        if (hasOrderButton) {
            PrefsHelper.putSuffixedString(getActivity(), "PREFS_SORT_", getContentType(), sortOrder);
        }
        if (this.hasNationalityFilter) {
            PrefsHelper.putSuffixedString(getActivity(), "PREFS_NATIONAILTY_", getContentType(), nationalityFilter);
        }
        if (this.hasPaymentFilter) {
            PrefsHelper.putSuffixedString(getActivity(), "PREFS_PAYMENT", getContentType(), paymentFilter);
        }

        updateFilterLabels();

        setProgressVisible(false);

        if (loadTask4 != null) {
            loadTask4.cancel(true);
        }

        // Emptying the adapter makes onListLoaded treat the next result as a first page and add
        // the description again.
        getPageAdapter().clearItems();
        // Resets the superclass paging flags so the new load is not treated as finished or already
        // running.
        allLoaded = false;
        loading = false;

        loadContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the returned view is attached by the fragment host.
        View rootView = inflater.inflate(R.layout.list_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
        // Loads right away only when the arguments carry FRAGMENT_LOAD_ON_CREATION; otherwise this
        // method starts no load.
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            loadContent();
        }
    }

    @Override protected String getEmptyMessage() {
        return getString(R.string.change_your_filters);
    }

    @Override
    public void loadData() {
        // Returns early when the fragment is not attached, since the task reads arguments and the
        // adapter.
        if (!isAttached())
            return;

        showRetryStrip(false, null);

        // Cancels any running page task before starting a new one, so an older request is not left
        // running next to the new one.
        if (pageLoadTask != null) {
            pageLoadTask.cancel(true);
        }

        pageLoadTask = new ListLoadTask();
        pageLoadTask.execute();
    }

    protected String getContentType() {
        return getArguments().getString("contentType");
    }

    protected void setupViews() {
        // A missing mask defaults to 0, which enables every control.
        filterMask = getArguments().getInt("PARAM_FILTER_MASK", 0);
        AutofitGridRecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        // The adapter starts empty; items arrive through onListLoaded.
        recyclerView.setAdapter(new ItemAdapter(this, getContext(), getContentType(), new ArrayList<SonItem>(), this));
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        categoryId = getArguments().getLong("PARAM_CAT_ID");
        getArguments().getString("PARAM_CAT_TITLE");

        // Values passed as arguments win. Missing ones fall back to preferences keyed by content
        // type, and promoVideo and boundary fall back to "" and "w".
        sortOrder = getArguments().getString("PARAM_SORT");
        boundary = getArguments().getString("PARAM_BOUNDRY");
        paymentFilter = getArguments().getString("PARAM_PAYMENT");
        nationalityFilter = getArguments().getString("PARAM_NATINALITY");
        promoVideo = getArguments().getString("PARAM_PVIDEO");

        promoVideo = promoVideo != null ? promoVideo : "";
        boundary = boundary != null ? boundary : "w";
        if (sortOrder == null)
            sortOrder = PrefsHelper.getSuffixedString(getActivity(), "PREFS_SORT_", getContentType());
        if (paymentFilter == null)
            paymentFilter = PrefsHelper.getSuffixedString(getActivity(), "PREFS_PAYMENT", getContentType());
        if (nationalityFilter == null)
            nationalityFilter = PrefsHelper.getSuffixedString(getActivity(), "PREFS_NATIONAILTY_", getContentType());

        // each control is enabled when its divisor divides the filter mask
        hasNationalityFilter = filterMask % 3 == 0;
        // Payment filtering is off when the code is "i", even for an even mask. For example, mask
        // 6 with payment "f" enables nationality and payment but not order.
        hasPaymentFilter = filterMask % 2 == 0 & !paymentFilter.equals("i");
        hasOrderButton = filterMask % 5 == 0;

        // Buttons are wired before the labels are written, and both use the filter flags just
        // computed.
        setupButtons(hasNationalityFilter, hasPaymentFilter, hasOrderButton);

        updateFilterLabels();
    }

    /**
     * Fetches one page using the current fields. PageLoadTask calls processResult with the result.
     */
    protected class ListLoadTask extends PageLoadTask<Void, Void, SonList> {

        @Override
        protected SonList doInBackground(Void... params) {
            // Runs off the main thread and reads the sort and filter fields when it executes, so a
            // change made afterwards needs a new task.
            return ApiService.getInstance().getPagedContents(categoryId, getContentType(), sortOrder, promoVideo, paymentFilter, boundary, nationalityFilter, getPageAdapter().getPageSize(), getPageAdapter().getPage());
        }

        @Override
        protected void processResult(SonList result) {
            // A page with fewer items than the page size marks the list complete. For example,
            // page size 20 with 13 items sets allLoaded.
            if (result.getItems().size() < getPageAdapter().getPageSize().intValue()) {
                allLoaded = true;
            }
            onListLoaded(result);
            // The title is updated only when the hosting activity is a CategoryActivity.
            if (getActivity() instanceof CategoryActivity) {
                ((CategoryActivity) getActivity()).setTitle(result.getListName());
            }
        }
    }


}
