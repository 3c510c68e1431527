/*
 * Searches publishers by a typed query and a sort order, loading results page by page. A search
 * starts from the keyboard's search action, the send button, or a sort choice. Each of these
 * resets the list through onVisible and then calls requestLoad. The query is read from the field
 * only while the list is empty, so later pages keep the first page's query. The sort code, "a" or
 * "n", is sent with every request and named on the order button.
 */
package net.melsafen.jhub.jstore.fragment;


import net.melsafen.jhub.viewholders.BaseHolder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.json.SonProducer;
import net.melsafen.jhub.json.SonProducerList;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ChoiceDialog;
import net.melsafen.jhub.views.ToastUtils;

@TrackedName("SearchPublishers")
public class SearchPublishersFragment extends PagedListFragment implements View.OnClickListener {
	private EditText searchField;
	private String searchQuery;
	/**
	 * Sort code sent to the API and preselected in the dialog. "a" maps to index 0 of the sort
	 * name array and "n" to index 1.
	 */
	private String sortOrder = "n";

	public SearchPublishersFragment() {
		LoggerFactory.getInstance().getLogger("SearchPublishersFragment");
	}

	public static SearchPublishersFragment newInstance(int number, boolean loadOnCreation) {
		SearchPublishersFragment ph = new SearchPublishersFragment();
		Bundle b = createArguments(number);
		b.putBoolean("loadOnCreation", loadOnCreation);
		ph.setArguments(b);
		return ph;
	}

	private String getQuery() {
		// The field is read only while the list is empty, which is the first page after a reset.
		// Later pages reuse the stored query even if the text has changed since.
		if (getPageAdapter().getItems().size() == 0) {
			searchQuery = searchField.getText().toString().trim();
		}
		// Blank input is sent as null; for example, "   " trims to "" and becomes null.
		if (searchQuery != null && searchQuery.length() == 0) {
			searchQuery = null;
		}

		return searchQuery;
	}

	private void setupOrderButton() {
		Button orderBtn = (Button) getView().findViewById(R.id.order_btn);
		orderBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				List<String> selected = new ArrayList<>();
				List<String> names = new ArrayList<>();
				List<String> values = new ArrayList<>();
				// The current order is preselected. Values line up with names by index: the first
				// name maps to "a", the second to "n".
				selected.add(sortOrder);
				names.addAll(Arrays.asList(getResources().getStringArray(R.array.search_publishers_arr_sort_list)));
				values.add("a");
				values.add("n");

				ChoiceDialog order_dialog = new ChoiceDialog(getContext(), getString(R.string.order_by), names, values, selected, new ChoiceDialog.OnItemChosenListener() {
					@Override
					public void onItemChosen(int index, String value) {
						// Any choice, even the current one, resets the list and searches again.
						sortOrder=value;
						applySearch();
					}
				});
				order_dialog.show();
			}

		});

	}

	private void applySearch() {
		GeneralUtil.hideKeyboard(getView().getRootView());
		// onVisible cancels tasks and clears the items and flags first, so requestLoad is not
		// blocked and getQuery rereads the field.
		onVisible();
		requestLoad();
	}

	private void updateOrderLabel() {
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.order_by)).append(" ");
		// Any other code leaves only the "order by" prefix on the button.
		switch (sortOrder) {
			case "a":
				sb.append(getResources().getStringArray(R.array.search_publishers_arr_sort_list)[0]).append(" ");
				break;
			case "n":
				sb.append(getResources().getStringArray(R.array.search_publishers_arr_sort_list)[1]).append(" ");
				break;
		}
		((Button) getView().findViewById(R.id.order_btn)).setText(sb.toString());
	}

	@Override
	public void onVisible() {
		if (loadTask != null)
			loadTask.cancel(true);
		if (pageLoadTask != null)
			pageLoadTask.cancel(true);
		// Progress is hidden before the items are cleared, so a trailing progress row is not left
		// in the list.
		setProgressVisible(false);
		allLoaded = false;
		loading = false;
		getPageAdapter().clearItems();
		updateOrderLabel();
	}

	@Override
	public void onClick(View view) {

		// Only the send button is wired to this listener, in onViewCreated.
		if (view.getId() == R.id.btnSendSearch) {
			applySearch();
		}

	}

	private class PublisherAdapter extends PagedAdapter<BaseHolder, SonProducer> {
		public PublisherAdapter(ArrayList<SonProducer> items) {
			super(items);
		}

		@Override
		public void onBindViewHolder(BaseHolder holder, final int position) {

			// Same prefetch trigger as the other lists: it fires at getItemCount minus pageSize
			// divided by the load threshold, and requestLoad ignores it while loading or after the
			// last page.
			if (position == this.getItemCount() - getPageSize() / getLoadThreshold())
				requestLoad();

			RowViewFactory.bindViewHolder(holder, items.get(position), null);
		}

		@Override
		public int getItemViewType(int position) {
			if (items.get(position).getItemType() == 9)
				return 9;

			// Publisher rows use type 336; type 9 is the progress row.
			return 336;
		}

		@Override
		public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return RowViewFactory.createViewHolder(SearchPublishersFragment.this, getContext(), viewGroup, viewType, null);
		}

	}

	private class PublisherLoadTask extends PageLoadTask<Void, Void, SonProducerList> {

		@Override
		protected SonProducerList doInBackground(Void... arg0) {
			// The query and sort order are read when the request is built, together with the
			// adapter's current page and page size.
			return ApiService.getInstance().getProducers(getQuery(), sortOrder, getPageAdapter().getPageSize(), getPageAdapter().getPage());
		}

		@Override
		protected void processResult(SonProducerList result) {

			// A page shorter than the page size is the last one, so requestLoad stops until the
			// next search.
			if (result.getProducers().size() < getPageAdapter().getPageSize())
				allLoaded = true;

			showResults(result.getProducers(), null);

			// Checked after the items are added, so the toast appears only when the search
			// returned no publishers at all.
			if (getPageAdapter().getItemCount() == 0) {
				ToastUtils.makeText(getActivity(), getString(R.string.content_not_found), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_publishers_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		searchField = (EditText) getView().findViewById(R.id.editSearch);

		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					applySearch();
					return true;
				}
				return false;
			}
		});

		AutofitGridRecyclerView recyclerView = getRecyclerView();
		recyclerView.setAdapter(new PublisherAdapter(new ArrayList<SonProducer>()));
		recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

		setupOrderButton();
		updateOrderLabel();

		getView().findViewById(R.id.btnSendSearch).setOnClickListener(this);

		// Without the flag nothing loads until a search is started or loadContent is called.
		if (getArguments() != null && getArguments().getBoolean("loadOnCreation"))
			loadContent();

	}

	@Override
	protected String getEmptyMessage() {
		// With a null message an empty result shows only the toast from processResult, not the
		// notification view.
		return null;
	}

	public void loadData() {
		if (!isAttached())
			return;
		showRetryStrip(false, null);
		if (pageLoadTask != null)
			pageLoadTask.cancel(true);
		pageLoadTask = new PublisherLoadTask();
		pageLoadTask.execute();
	}
}
