/*
 * Shows one category's store items as a paged grid. Each page is fetched in a background task and
 * appended to an ItemAdapter. onCreate derives the theme from an optional deep-link URI, and
 * initViews then reads intent extras, falling back to stored preferences, for the sort, payment
 * and nationality codes. The divisibility of filterMask decides which filter controls appear.
 * Loading runs loadMoreIfIdle, then startLoading, then ItemsLoadTask, and the shared loading and
 * endReached flags gate each new request. Changing a filter persists it, clears the adapter and
 * reloads, while the app bar offset listener fades the title background as the bar collapses.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.LoggerFactory;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.ItemAdapter;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonCampaign;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.TitleSearchFragment;
import net.melsafen.jhub.listeners.IndexCallback;
import net.melsafen.jhub.listeners.PagingScrollListener;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ChoiceDialog;
import net.melsafen.jhub.views.DisableAbleCoordinatorLayout;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.ToastUtils;

public class ListActivity extends BaseFragmentActivity implements ActivityFlag,
		View.OnClickListener, ConnectionListener, ActivityMarker, IndexCallback {
	/**
	 * Registered in onResume and unregistered in onPause, so the connection callbacks only arrive
	 * while the activity is in the foreground.
	 */
	private ConnectivityWatcher connectivityReceiver;
	protected PlayerBarDecorator networkMonitor;
	/**
	 * Created first in onCreate, because almost every later step reads its theme name.
	 */
	protected ThemedActivityHelper sessionManager;
	LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger(
			"ListActivity");

	/**
	 * True from loadMoreIfIdle until populateList, onFailure or applyFiltersAndReload clears it,
	 * so a second request cannot start while one is outstanding.
	 */
	protected boolean loading = false;
	/**
	 * Set once a page comes back shorter than the page size, and only reset by
	 * applyFiltersAndReload.
	 */
	protected boolean endReached = false;
	protected long categoryId = -1;
	protected String categoryTitle = "";
	/**
	 * Codes "a", "f", "n" or "r", matching the keys offered in the order dialog.
	 */
	protected String sortOrder;
	/**
	 * Codes "d", "f", "p" or "i"; the filter dialog stores "d" when both or neither options are
	 * ticked.
	 */
	protected String paymentFilter;
	protected String nationalityFilter;
	/**
	 * Defaults to "w" when the intent carries no boundary.
	 */
	protected String boundary;
	protected String pVideo;

	/**
	 * Each feature is enabled by divisibility: by 3 the country filter, by 2 payment, by 5 sort,
	 * and by 7 the forced view type 440. For example, 30 enables country, payment and sort, and
	 * the default 0 enables everything.
	 */
	protected int filterMask;

	/**
	 * Delegates every position to RowViewFactory, so header rows and footer rows can span a
	 * different number of columns than ordinary items.
	 */
	protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			return RowViewFactory.getSpanSize(position, getListAdapter(),
					getRecyclerView());
		}
	};
	protected View searchButton;
	protected SearchBarAnimator searchHelper;
	private DisableAbleCoordinatorLayout coordinator;
	private AppBarLayout appBar;
	private RelativeLayout titleBackground;
	protected TextView titleText;
	/**
	 * The latest request; it is cancelled before a replacement starts, on a filter change and in
	 * onDestroy.
	 */
	protected SonSuccessTask<Void, Void, ? extends SonSuccess> loadTask;

	private boolean countryFilterEnabled;
	private boolean paymentFilterEnabled;
	private boolean sortEnabled;

	/**
	 * Alpha is 255 times the absolute offset divided by the scroll range, so range 200 at offset
	 * -100 gives 127. A zero range stays at 255 to avoid dividing by zero. The title is VISIBLE
	 * (0) only when fully collapsed, otherwise INVISIBLE (4).
	 */
	private AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
		@Override
		public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
			int total = appBarLayout.getTotalScrollRange();
			int alpha = 255;
			int absOff = Math.abs(offset);

			if (total != 0)
				alpha = (255 * absOff) / total;

			int color = GeneralUtil.applyAlpha(GeneralUtil.getThemeColor(ListActivity.this,
					sessionManager.getThemeName()), alpha);

			titleBackground.setBackgroundColor(color);

			GeneralUtil.setVisibility(titleText,
					(absOff == appBarLayout.getTotalScrollRange()) ? 0 : 4);
		}
	};

	@Override
	public void onConnectionRestored() {
		// Hides the retry strip and refetches if the list is still empty.
		showRetryStrip(false, null);
		reloadIfNeeded();
	}

	@Override
	public void onIndexSelected(int index) {
		// Fires only at exactly itemCount minus pageSize/spanCount, using integer division. With
		// 40 items, page size 20 and 2 columns, only index 30 triggers the next page.
		if (index == getListAdapter().getItemCount()
				- (getListAdapter().getPageSize() / getRecyclerView().getManager().getSpanCount()))
			loadMoreIfIdle();
	}

	/**
	 * RecyclerView rejects adapter notifications while it computes a layout, so the task reposts
	 * itself on the handler until layout ends, then announces the last item.
	 */
	protected void scrollWhenLaidOut(final Handler handler,
			final RecyclerView recycler, final RecyclerView.Adapter manager) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (recycler.isComputingLayout()) {
					scrollWhenLaidOut(handler, recycler, manager);
				} else {
					manager.notifyItemInserted(manager.getItemCount() - 1);
				}
			}
		});
	}

	/**
	 * Header setup happens only for the first non-empty page, while the adapter is still empty. An
	 * empty or null item list adds nothing but still clears loading.
	 */
	public void populateList(SonList content) {
		if (content.getItems() != null && content.getItems().size() > 0) {
			if (getListAdapter().getItems().size() == 0) {
				if (filterMask % 7 == 0)
					getListAdapter().setForcedViewType(440);
				// A description asset replaces the forced type 440 with 4440 and puts the extra
				// buttons ahead of the items.
				if (content.getDescAssetId() != null) {
					getListAdapter().setForcedViewType(4440);
					getListAdapter().addItems(content.getExtBtns());
					StoreThumbView storeThumbView = ((StoreThumbView) findViewById(R.id.listCover));
					storeThumbView.setType(3);
					TextView desc = ((TextView) findViewById(R.id.listDesc));
					if (content.getDescText() != null) {
						desc.setText(DeviceUtils.toPersianDigits(content
								.getDescText()));
						if (content.getTextColor() != null) {
							// ORing in 0xFF000000 forces full opacity, so a colour sent as plain
							// RGB does not render transparent.
							desc.setTextColor(content.getTextColor()
									| 0xFF000000);
						}
					} else
						desc.setVisibility(View.GONE);
					LazyPicture lPic = storeThumbView.getLazyPicture();
					// Reuses the view's existing picture when there is one.
					if (lPic == null)
						lPic = new LazyPicture();
					lPic.loadImage(content.getDescAssetId(), 4);
					storeThumbView.setImageDrawable(lPic);
					if (content.getBackColor() != null) {
						findViewById(R.id.listHeader).setBackgroundColor(
								content.getBackColor() | 0xFF000000);
					}
					setAppBarExpanded(true);

				}
			}
			getListAdapter().addItems(content.getItems());
		}
		loading = false;
	}

	/**
	 * With items present, a placeholder of item type 9 is appended as a footer and announced once
	 * layout allows. With no items, the full-screen progress view is shown instead.
	 */
	public void showProgress(boolean show) {
		if (show) {
			if (getListAdapter().getItemCount() > 0) {
				SonSuccess item = new SonItem();
				item.setItemType(9);
				((List) getListAdapter().getItems()).add(item);
				scrollWhenLaidOut(new Handler(), getRecyclerView(),
						getListAdapter());
			} else {
				this.findViewById(R.id.progressOnscreen).setVisibility(
						View.VISIBLE);
			}
		} else {
			// Removes the footer only if the last item is type 9. With 21 items, removal leaves
			// 20, and notifyItemRemoved(20) names the removed position.
			if (getListAdapter().getItemCount() > 0
					&& getListAdapter().getItems()
							.get(getListAdapter().getItemCount() - 1).getItemType() == 9) {
				getListAdapter().getItems()
						.remove(getListAdapter().getItemCount() - 1);
				getListAdapter().notifyItemRemoved(getListAdapter().getItemCount());
			}
			this.findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
		}
	}

	protected void showRetryStrip(boolean show, SonSuccess residence) {
		GeneralUtil.toggleRetryStrip(this, findViewById(R.id.linRetryStrip),
				Boolean.valueOf(show), residence);
	}

	protected void showInvalidParameters() {
		ToastUtils.makeText(this, getString(R.string.invalid_parameters),
				Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * The first non-null name wins; a title from the intent or an earlier page is never replaced.
	 */
	public void setTitle(String listName) {
		if (categoryTitle.isEmpty() && listName != null) {
			categoryTitle = listName;
			titleText.setText(this.categoryTitle);
		}
	}

	private void setupFilterButtons(final boolean showCountry,
			final boolean showPayment, final boolean showOrder) {
		View orderButton = findViewById(R.id.order_btn);
		if (showOrder) {
			((Button) orderButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<String> selected = new ArrayList<String>();
					List<String> items = new ArrayList<String>();
					List<String> keys = new ArrayList<String>();
					selected.add(sortOrder);
					// The paid title array is used when payment is "i" or "p". Both arrays must
					// line up with the key order a, f, n, r below.
					items.addAll(paymentFilter.equals("i")
							|| paymentFilter.equals("p")
							? Arrays.asList(getResources()
							.getStringArray(R.array.arr_list_order_paid_title))
							: Arrays.asList(getResources().getStringArray(
							R.array.arr_list_order_title)));
					keys.add("a");
					keys.add("f");
					keys.add("n");
					keys.add("r");
					final ChoiceDialog choiceDialog = new ChoiceDialog(
							ListActivity.this, getString(R.string.order_by), items,
							keys, selected,
							new ChoiceDialog.OnItemChosenListener() {
								@Override
								public void onItemChosen(int which, String name) {
									sortOrder = name;
									applyFiltersAndReload();
								}
							});
					choiceDialog.show();
				}
			});
		} else {
			orderButton.setVisibility(View.GONE);
		}
		if (!showCountry && !showPayment) {
			findViewById(R.id.filter_btn).setVisibility(View.GONE);
		} else {
			((Button) findViewById(R.id.filter_btn))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							List<String> selected = new ArrayList<String>();
							List<String> items = new ArrayList<String>();
							List<String> keys = new ArrayList<String>();
							// "d" preselects both options, matching how onConfirm turns both
							// ticked back into "d".
							if (showCountry) {
								if (!nationalityFilter.equals("d"))
									selected.add("n_" + nationalityFilter);
								else {
									selected.add("n_i");
									selected.add("n_f");
								}
								items.addAll(Arrays.asList(getResources()
										.getStringArray(R.array.arr_filter_country)));
								keys.add("n_i");
								keys.add("n_f");
							}
							if (showPayment) {
								if (!paymentFilter.equals("d"))
									selected.add("p_" + paymentFilter);
								else {
									selected.add("p_f");
									selected.add("p_p");
								}
								items.addAll(Arrays
										.asList(getResources()
												.getStringArray(
														R.array.arr_filter_free_commercial)));
								keys.add("p_f");
								keys.add("p_p");
							}
							final ChoiceDialog choiceDialog = new ChoiceDialog(
									ListActivity.this, getString(R.string.filter_by),
									items, keys, selected,
									new ChoiceDialog.OnSelectionConfirmedListener() {

										@Override
										public void onConfirm(
												List<Integer> indices,
												List<String> keys) {
											// Both or neither ticked maps to "d", and a single
											// tick maps to that option's letter.
											if (showCountry) {
												if ((keys.contains("n_i") && keys
														.contains("n_f"))
														|| (!keys
														.contains("n_i") && !keys
														.contains("n_f")))
													nationalityFilter = "d";
												else if (keys.contains("n_i"))
													nationalityFilter = "i";
												else if (keys.contains("n_f"))
													nationalityFilter = "f";
											}
											if (showPayment) {
												if ((keys.contains("p_f") && keys
														.contains("p_p"))
														|| (!keys
														.contains("p_f") && !keys
														.contains("p_p")))
													paymentFilter = "d";
												else if (keys.contains("p_f"))
													paymentFilter = "f";
												else if (keys.contains("p_p"))
													paymentFilter = "p";
											}
											applyFiltersAndReload();
										}
									});
							choiceDialog.show();
						}
					});
		}
		// The whole filter bar is hidden when no control is enabled.
		if (showCountry || showPayment || showOrder)
			findViewById(R.id.linFilter).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.linFilter).setVisibility(View.GONE);
	}

	/**
	 * The same flag goes to setAllowForScroll, so initViews collapses the bar and locks scrolling,
	 * and a header from populateList unlocks both.
	 */
	private void setAppBarExpanded(boolean expanded) {
		if (expanded) {
			// leave the app bar alone while the user is dragging the list
			if (!scrollListener.isDragging())
				appBar.setExpanded(true);
		} else
			appBar.setExpanded(false);
		coordinator.setAllowForScroll(expanded);
	}

	/**
	 * Only the chosen options are appended, so "d" leaves the label at the plain prefix, and
	 * payment "i" shares the free label at index 0.
	 */
	private void updateButtonLabels() {
		StringBuffer b = new StringBuffer();
		b.append(getString(R.string.filter_by));
		b.append(" ");
		if (countryFilterEnabled) {
			switch (nationalityFilter) {
			case "i":
				b.append(getResources().getStringArray(R.array.arr_filter_country)[0]);
				b.append(" ");
				break;
			case "f":
				b.append(getResources().getStringArray(R.array.arr_filter_country)[1]);
				b.append(" ");
				break;
			}
		}
		if (paymentFilterEnabled) {
			switch (paymentFilter) {
			case "f":
			case "i":
				b.append(getResources().getStringArray(
						R.array.arr_filter_free_commercial)[0]);
				b.append(" ");
				break;
			case "p":
				b.append(getResources().getStringArray(
						R.array.arr_filter_free_commercial)[1]);
				b.append(" ");
				break;
			}
		}

		((Button) findViewById(R.id.filter_btn)).setText(b.toString());

		b = new StringBuffer();
		b.append(getString(R.string.order_by));
		b.append(" ");
		switch (sortOrder) {
		case "a":
			b.append(getResources().getStringArray(R.array.arr_sort_list)[0]);
			b.append(" ");
			break;
		case "n":
			b.append(getResources().getStringArray(R.array.arr_sort_list)[1]);
			b.append(" ");
			break;
		case "r":
			b.append(getResources().getStringArray(R.array.arr_sort_list)[2]);
			b.append(" ");
			break;
		case "f":
			// Sort "f" reads index 4 when payment is "i" or "p" and index 3 otherwise, mirroring
			// the title choice in the order dialog.
			b.append(paymentFilter.equals("i") || paymentFilter.equals("p")
					? getResources().getStringArray(R.array.arr_sort_list)[4]
					: getResources().getStringArray(R.array.arr_sort_list)[3]);
			b.append(" ");
			break;
		}
		((Button) findViewById(R.id.order_btn)).setText(b.toString());
	}

	/**
	 * Looked up on each call rather than cached, which assumes initViews has already set the
	 * content view.
	 */
	protected AutofitGridRecyclerView getRecyclerView() {
		return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
	}

	protected ItemAdapter getListAdapter() {
		return (ItemAdapter) getRecyclerView().getAdapter();
	}

	/**
	 * An empty adapter triggers a fetch, still subject to loading and endReached; otherwise the
	 * existing rows are only rebound. onResume calls this on every resume.
	 */
	public void reloadIfNeeded() {
		if (getListAdapter().isEmpty()) {
			loadMoreIfIdle();
		} else
			getListAdapter().notifyDataSetChanged();
	}

	/**
	 * Clicking the strip hides it and retries through reloadIfNeeded.
	 */
	public void showRetry(SonSuccess content) {
		showRetryStrip(true, content);
		findViewById(R.id.linRetryStrip).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showRetryStrip(false, null);
						reloadIfNeeded();
					}
				});
	}

	public void showBackButton() {
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		sessionManager.bindButtons();
	}

	/**
	 * Only its drag state is consulted, by setAppBarExpanded.
	 */
	private PagingScrollListener scrollListener = new PagingScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

		}
	};

	protected void setupSearchFragment() {
		TitleSearchFragment fragment = TitleSearchFragment.newInstance(
				sessionManager.getThemeName(), R.layout.title_search_fragment);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.linTitleSearchFragmentPlaceholder, fragment)
				.commit();
		searchHelper = new SearchBarAnimator(this, fragment);
	}

	/**
	 * setContentView must come first, and the adapter is installed before anything calls
	 * getListAdapter.
	 */
	protected void initViews() {
		setContentView(R.layout.app_list_activity);
		setupSearchFragment();
		coordinator = (DisableAbleCoordinatorLayout) findViewById(R.id.coordinator);
		appBar = (AppBarLayout) findViewById(R.id.appBarLayout);
		appBar.addOnOffsetChangedListener(offsetListener);
		titleBackground = (RelativeLayout) findViewById(R.id.contentTitlebg);
		titleText = (TextView) findViewById(R.id.textTitle);
		((TextView) findViewById(R.id.notification)).setText(getString(R.string.change_your_filters));
		// A missing extra gives 0, which enables every feature.
		filterMask = getIntent().getIntExtra("PARAM_FILTER_MASK", 0);
		searchButton = findViewById(R.id.btnSearch);
		searchButton.setOnClickListener(this);
		if (ContentTypeFlags.hasFlag(sessionManager.getThemeName(),
				128))
			searchButton.setVisibility(View.VISIBLE);
		else
			searchButton.setVisibility(View.GONE);
		AutofitGridRecyclerView recyclerView = getRecyclerView();
		recyclerView.addOnScrollListener(scrollListener);
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(new ItemAdapter(this, this,
				sessionManager.getThemeName(), new ArrayList(), this));
		recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);
		categoryId = getIntent().getLongExtra("PARAM_CAT_ID", 0);
		if (getIntent().hasExtra("PARAM_CAT_TITLE")) {
			categoryTitle = getIntent().getStringExtra("PARAM_CAT_TITLE");
		} else
			categoryTitle = "";
		sortOrder = getIntent().getStringExtra("PARAM_SORT");
		boundary = getIntent().getStringExtra("PARAM_BOUNDRY");
		paymentFilter = getIntent().getStringExtra("PARAM_PAYMENT");
		nationalityFilter = getIntent().getStringExtra(
				"PARAM_NATINALITY");
		pVideo = getIntent().getStringExtra("PARAM_PVIDEO");
		// Missing extras fall back to defaults, or to preferences keyed by a prefix plus the theme
		// name.
		if (pVideo == null)
			pVideo = "";
		if (boundary == null)
			boundary = "w";
		if (sortOrder == null)
			sortOrder = PrefsHelper.getSuffixedString(this,
					"PREFS_SORT_", sessionManager.getThemeName());
		if (paymentFilter == null)
			paymentFilter = PrefsHelper.getSuffixedString(this,
					"PREFS_PAYMENT", sessionManager.getThemeName());
		if (nationalityFilter == null)
			nationalityFilter = PrefsHelper.getSuffixedString(this,
					"PREFS_NATIONAILTY_", sessionManager.getThemeName());

		// Payment filtering stays off when payment is "i", even if the mask allows it.
		countryFilterEnabled = filterMask % 3 == 0;
		paymentFilterEnabled = filterMask % 2 == 0
				& !paymentFilter.equals("i");
		sortEnabled = filterMask % 5 == 0;

		setupFilterButtons(countryFilterEnabled, paymentFilterEnabled,
				sortEnabled);
		updateButtonLabels();

		titleText.setText(categoryTitle);
		showBackButton();
		setAppBarExpanded(false);
	}

	/**
	 * Shows at most one campaign dialog at a time and advances to the next on dismiss or cancel.
	 * It skips empty messages, campaigns already marked in preferences and ones DialogPal reports
	 * as shown. The chain ends when get throws past the last index, and that exception is
	 * swallowed.
	 */
	private void showCampaignsFrom(final List<SonCampaign> campaigns,
			final int index) {
		try {
			SonCampaign campaign = campaigns.get(index);
			if (campaign != null && campaign.getMessage() != null
					&& !campaign.getMessage().isEmpty()) {
				String key = "PREFS_CAMPAIGN_" + campaign.getId();
				if (!PrefsHelper.getBooleanPref(this, key, false)
						&& !DialogPal.isShown(campaign.getId())) {
					DialogPal.showCampaignAlert(ListActivity.this, campaign,
							null, key, new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									showCampaignsFrom(campaigns, index + 1);
								}
							}, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showCampaignsFrom(campaigns, index + 1);
								}
							});
					return;
				}
			}
			showCampaignsFrom(campaigns, index + 1);
		} catch (Exception e) {
		}
	}

	private class ItemsLoadTask extends SonSuccessTask<Void, Void, SonList> {

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected SonList doInBackground(Void... params) {
			JhubApi jhubApi = ApiService.getInstance();

			// Requests the adapter's current page with the current filter codes and page size.
			return jhubApi.getPagedContents(categoryId, sessionManager.getThemeName(),
					sortOrder, pVideo, paymentFilter, boundary,
					nationalityFilter, getListAdapter().getPageSize(),
					getListAdapter().getPage());
		}

		@Override
		protected void onWarnings(List<String> warnings) {

		}

		@Override
		protected void onFailure(SonList content) {
			// Skips all UI work once the activity is finishing.
			if (isFinishing())
				return;
			loading = false;
			showProgress(false);

			showRetry(content);
		}

		@Override
		protected void onSuccess(SonList content) {
			if (isFinishing())
				return;

			showProgress(false);
			// The adapter advances its page before the items are added. A short page ends paging:
			// with page size 20, 13 items set endReached.
			getListAdapter().nextPage();
			if (content.getItems() == null
					|| content.getItems().size() < getListAdapter().getPageSize()) {
				endReached = true;
			}

			populateList(content);

			if (content.getCampaignList() != null && content.getCampaignList()
					.getCampaigns() != null) {
				showCampaignsFrom(content.getCampaignList().getCampaigns(), 0);
			}
			// An empty adapter after a completed load reveals the no-results notification.
			if (getListAdapter().getItemCount() == 0) {
				View notificationRelative = findViewById(R.id.notification_relative);
				if (notificationRelative != null) {
					notificationRelative.setVisibility(View.VISIBLE);
				}
			}
			setTitle(content.getListName());
		}
	}

	public void startLoading() {
		showRetryStrip(false, null);

		// Cancelling first keeps an older response from appending to the list after a newer
		// request starts.
		if (loadTask != null)
			loadTask.cancel(true);

		loadTask = new ItemsLoadTask();
		loadTask.execute();
	}

	protected void loadMoreIfIdle() {
		if (!loading && !endReached) {
			loading = true;
			startLoading();
		}
	}

	/**
	 * Only enabled filters are persisted. The running task is cancelled and both flags are
	 * cleared, so reloadIfNeeded fetches again into the emptied adapter.
	 */
	public void applyFiltersAndReload() {
		findViewById(R.id.notification_relative).setVisibility(View.GONE);
		if (sortEnabled)
			PrefsHelper.putSuffixedString(this, "PREFS_SORT_",
					sessionManager.getThemeName(), sortOrder);
		if (countryFilterEnabled)
			PrefsHelper.putSuffixedString(this, "PREFS_NATIONAILTY_",
					sessionManager.getThemeName(), nationalityFilter);
		if (paymentFilterEnabled)
			PrefsHelper.putSuffixedString(this, "PREFS_PAYMENT",
					sessionManager.getThemeName(), paymentFilter);
		updateButtonLabels();
		showProgress(false);
		if (loadTask != null)
			loadTask.cancel(true);
		getListAdapter().clearItems();
		endReached = false;
		loading = false;
		reloadIfNeeded();
	}

	public void resetSession() {
		this.sessionManager.applyTheme();
	}

	@Override
	public void onBackPressed() {
		// While search is open, back is consumed and does nothing.
		if (searchHelper != null && searchHelper.isSearchEnabled())
			return;
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(searchButton))
			startSearch(v);
	}

	/**
	 * A deep link sets PARAM_THEME from its second path segment in upper case, for example "BOOK"
	 * from /x/book if known, else "APP". An unknown segment finishes the activity, but setup still
	 * continues. resetSession runs before super.onCreate and initViews.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		sessionManager = new ThemedActivityHelper(this);
		connectivityReceiver = new ConnectivityWatcher(this);
		Uri data = GeneralUtil.cleanUri(getIntent().getData());
		if (data != null) {
			getIntent().putExtra("PARAM_THEME", "APP");
			if (data.getPathSegments().size() > 1
					&& GeneralUtil.isKnownContentType(data.getPathSegments().get(1)
					.toUpperCase())) {
				getIntent().putExtra(
						"PARAM_THEME",
						data.getPathSegments().get(1).toUpperCase());
			} else
				showInvalidParameters();
		}
		resetSession();
		super.onCreate(savedInstanceState);
		initViews();
		networkMonitor = new PlayerBarDecorator(this);
	}

	@Override
	protected void onDestroy() {
		if (loadTask != null)
			loadTask.cancel(true);
		searchHelper = null;
		networkMonitor = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		connectivityReceiver.unregister(this);
		networkMonitor.unregisterReceivers();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		connectivityReceiver.register(this);
		networkMonitor.registerReceivers();
		reloadIfNeeded();
	}

	public void startSearch(View view) {
		searchHelper.revealSearch(view);
	}
}
