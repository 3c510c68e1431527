/*
 * Shows the locally stored contents of the current theme as a grid of cards, with a leading
 * placeholder card that opens the shop, plus search, sorting and multi-select. Each load runs
 * search on a single-thread executor, wraps the results through buildItems into a new BookAdapter,
 * and swaps it into the RecyclerView on the UI thread. sortKey is shared state: initSortOptions
 * sets a default, initViews replaces it from preferences, and the order dialog changes it, while
 * search and updateOrderLabel read it. onCreate must create theme and run initSortOptions before
 * initViews, because sorting and labels depend on both.
 */
package net.melsafen.jhub.jbook.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.calendar.SafeDateFormat;
import app.log.LoggerFactory;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.jstore.activity.ActivityFlag;
import net.melsafen.jhub.jstore.activity.BaseActivity;
import net.melsafen.jhub.jstore.activity.BookIntroShopActivity;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ChoiceDialog;
import net.melsafen.jhub.views.DrmInfoDialog;
import net.melsafen.jhub.views.ThumbView;
import net.melsafen.jhub.views.ToastUtils;

public class BookListActivity extends BaseActivity implements ActivityFlag {

	/**
	 * Request code shared by the runtime permission request and the settings dialog, so
	 * onRequestPermissionsResult and onActivityResult both match on it.
	 */
	private static final int REQUEST_STORAGE_PERMISSION = 1246;
	private ImageButton deleteButton;
	protected AutofitGridRecyclerView recyclerView;
	protected ThemedActivityHelper theme;
	private TextView searchText;
	/**
	 * Current sort key, one of CON_NAME, CON_INSTALL_DATE, CON_PUBLISH_DATE or AUT_NAME as offered
	 * by the order dialog.
	 */
	private String sortKey;
	{
		LoggerFactory.getInstance().getLogger("BookListActivity");
	}
	private String[] dialogItems;
	/**
	 * Formats magazine publish dates on their cards.
	 */
	private SafeDateFormat dateFormat = new SafeDateFormat("yyyy/MM/dd");
	/**
	 * One worker thread, so refresh loads run one at a time in submission order and the adapter
	 * from the latest request is the last one swapped in.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(1);

	/**
	 * Prepends one item with null content, so the list holds contents.size() + 1 items; for
	 * example, 3 contents give 4 items with the shop card at position 0. onResume compares counts
	 * built the same way.
	 */
	private List<BookItems> buildItems(List<Content> contents) {
		List<BookItems> items = new ArrayList<BookItems>();

		// first item is the placeholder card that opens the shop
		items.add(new BookItems(null));

		for (Content content : contents) {
			items.add(new BookItems(content));
		}
		return items;
	}

	/**
	 * The BOOK theme also matches PBOOK and EBOOK contents; any other theme matches only its own
	 * name.
	 */
	private List<Content> search(String query) {
		String[] themes = null;
		if (theme.getThemeName().equals("BOOK")) {
			themes = new String[] { theme.getThemeName(), "PBOOK",
					"EBOOK" };
		} else {
			themes = new String[] { theme.getThemeName() };
		}
		// Author ordering uses searchContents, which takes no sort key; every other key is passed
		// to searchContentsByName.
		if (sortKey.equals("AUT_NAME")) {
			return BookContentService.getInstance().searchContents(themes,
					query);
		} else {
			return BookContentService.getInstance().searchContentsByName(
					themes, sortKey, query);
		}
	}

	/**
	 * Loads off the UI thread and checks isFinishing both before the query and before posting, so
	 * no adapter is swapped into an activity that is closing.
	 */
	private void refresh(final String query) {
		executor.submit(new Runnable() {

			@Override
			public void run() {
				if (isFinishing())
					return;
				final BookAdapter adapter = loadPage(query);
				if (!isFinishing()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Passing true recycles the existing views, since the new adapter's
							// items replace the old ones entirely.
							recyclerView.swapAdapter(adapter,
									true);
						}
					});
				}

			}
		});
	}

	/**
	 * Requests only when the permission is missing, showing the storage_permission text as the
	 * rationale.
	 */
	private void requestStoragePermission() {
		if (!PermissionUtil
				.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			PermissionUtil.requestPermissionWithRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					getString(R.string.storage_permission),
					REQUEST_STORAGE_PERMISSION);
		}
	}

	/**
	 * Walks every adapter position, including the placeholder at 0, and passes each selected
	 * item's content to the service. It then reloads with an empty query while the search field
	 * keeps its text.
	 */
	private void deleteSelected() {
		for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
			BookItems item = ((BookAdapter) recyclerView.getAdapter())
					.getItem(i);
			if (item.isSelected()) {
				BookContentService.getInstance()
						.getContentSize(item.getContent());
			}
		}
		refresh("");
	}

	private void setupOrderButton() {
		((Button) findViewById(R.id.order_btn))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The current sortKey is handed to the dialog as the only entry of
						// indexedKeyList.
						List<String> indexedKeyList = new ArrayList<String>();
						List<String> keyList = new ArrayList<String>();
						List<String> valueList = new ArrayList<String>();
						indexedKeyList.add(sortKey);
						// Labels and sort keys are paired by position, so each resource array must
						// list its labels in valueList order. Text-book themes add author ordering
						// as a fourth entry.
						if (ContentCatalog.isTextBookType(theme.getThemeName())) {
							keyList.addAll(Arrays.asList(getResources()
									.getStringArray(R.array.sort_items_books_only)));
							valueList.add("CON_NAME");
							valueList.add("CON_INSTALL_DATE");
							valueList.add("CON_PUBLISH_DATE");
							valueList.add("AUT_NAME");
						} else {
							keyList.addAll(Arrays.asList(getResources()
									.getStringArray(R.array.sort_items_general)));
							valueList.add("CON_NAME");
							valueList.add("CON_INSTALL_DATE");
							valueList.add("CON_PUBLISH_DATE");
						}
						ChoiceDialog dialog = new ChoiceDialog(
								BookListActivity.this,
								getString(R.string.order_by), keyList,
								valueList, indexedKeyList,
								new ChoiceDialog.OnItemChosenListener() {

									@Override
									public void onItemChosen(int position,
											String value) {
										// Applies the chosen key, stores it through
										// updateOrderLabel, and reloads with the current search
										// text.
										sortKey = value;
										updateOrderLabel();
										refresh(searchText.getText().toString());
									}
								});
						dialog.show();

					}
				});
	}

	/**
	 * Builds the button text as the order_by string, a space, the label and a trailing space.
	 * Labels are always taken from sort_items_books_only, including for non-text-book themes. For
	 * example, CON_PUBLISH_DATE maps to index 2, the third label; an unknown key leaves index at
	 * -1, so only the prefix is shown.
	 */
	private void updateOrderLabel() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getString(R.string.order_by)).append(" ");

		int index = -1;
		switch (sortKey) {
		case "CON_NAME":
			index = 0;
			break;
		case "CON_INSTALL_DATE":
			index = 1;
			break;
		case "CON_PUBLISH_DATE":
			index = 2;
			break;
		case "AUT_NAME":
			index = 3;
			break;
		}
		String orderType = null;
		switch (index) {
		case 0:
			orderType = getResources().getStringArray(
					R.array.sort_items_books_only)[0];
			buffer.append(orderType).append(" ");
			break;
		case 1:
			orderType = getResources().getStringArray(
					R.array.sort_items_books_only)[1];
			buffer.append(orderType).append(" ");
			break;
		case 2:
			orderType = getResources().getStringArray(
					R.array.sort_items_books_only)[2];
			buffer.append(orderType).append(" ");
			break;
		case 3:
			orderType = getResources().getStringArray(
					R.array.sort_items_books_only)[3];
			buffer.append(orderType).append(" ");
			break;
		}

		((Button) findViewById(R.id.order_btn)).setText(buffer.toString());

		// Stores sortKey per theme name. This also runs on the first label update in initViews,
		// which writes the loaded key back.
		PrefsHelper.putSuffixedString(this, "PREFS_SORT_LOCAL_",
				theme.getThemeName(), sortKey);
	}

	/**
	 * Each keystroke in the search field triggers a reload through onTextChanged, and the search
	 * IME action triggers another.
	 */
	protected void initViews(Bundle savedInstanceState) {
		searchText = (TextView) findViewById(R.id.text_search);
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				refresh(searchText.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					refresh(searchText.getText().toString());
					return true;
				}
				return false;
			}
		});

		deleteButton = (ImageButton) findViewById(R.id.btndelete);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The confirm dialog appears only when at least one card is checked.
				if (hasSelection()) {
					DialogPal.showAlert(BookListActivity.this,
							getString(R.string.delete),
							getString(R.string.are_you_want_delete_selected_items),
							getString(R.string.yes), getString(R.string.no),
							new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									deleteSelected();
								}
							}, null);
				}
			}
		});

		theme.bindButtons();

		// Overwrites the default from initSortOptions with the key saved for this theme.
		sortKey = PrefsHelper.getSuffixedString(this,
				"PREFS_SORT_LOCAL_", theme.getThemeName());

		setupOrderButton();
		updateOrderLabel();

		recyclerView = (AutofitGridRecyclerView) findViewById(R.id.recycler_view);

		recyclerView.setHasFixedSize(true);
		// An empty adapter is set first so getAdapter() is non-null for hasSelection and onResume
		// before the first background load finishes.
		recyclerView.setAdapter(new BookAdapter(this,
				new ArrayList<BookItems>()));

		refresh(searchText.getText().toString());

	}

	/**
	 * Passes the theme name as PARAM_THEME; MagazineListActivity overrides this to open the
	 * magazine shop instead.
	 */
	protected void openIntroShop(View v) {
		Intent intent = new Intent(BookListActivity.this,
				BookIntroShopActivity.class);
		intent.putExtra("PARAM_THEME", theme.getThemeName());
		GeneralUtil.startActivityWithTransition(this, intent, v);
	}

	/**
	 * Called on the executor thread, so the search query runs off the UI thread.
	 */
	protected BookAdapter loadPage(String query) {
		return new BookAdapter(this, buildItems(search(query)));
	}

	/**
	 * Reads the selected flags that the holders' checkbox clicks write.
	 */
	public boolean hasSelection() {
		for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
			BookItems item = ((BookAdapter) recyclerView.getAdapter())
					.getItem(i);
			if (item.isSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adapter over the built item list, where position 0 is the shop placeholder with null
	 * content.
	 */
	public class BookAdapter extends
			RecyclerView.Adapter<BookViewHolder> {

		protected List<BookItems> items = new ArrayList<BookItems>();

		public BookAdapter(Context context, List<BookItems> items) {
			this.items = items;
		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			return items.size();
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(BookViewHolder holder, int position) {

			BookItems item = items.get(position);

			holder.bind(item);

			// Real contents show title, author line, cover and checkbox; the placeholder shows
			// only the download layout.
			if (item.getContent() != null) {
				holder.titleView.setVisibility(View.VISIBLE);
				holder.authorView.setVisibility(View.VISIBLE);
				holder.thumbView.setVisibility(View.VISIBLE);
				holder.downloadLayout.setVisibility(View.GONE);
				// For magazines, the author line shows the publish date as yyyy/MM/dd converted to
				// Persian digits.
				if ("MAGAZINE".equals(item.getContent().getType())) {
					holder.titleView.setText(item.getContent().getName());
					holder.authorView.setText(DeviceUtils.toPersianDigits(
							dateFormat.format(item.getContent()
									.getPublishDate())));

					holder.authorView.setGravity(Gravity.LEFT
							| Gravity.CENTER_VERTICAL);

				} else if (ContentCatalog.isTextBookType(item.getContent()
						.getType())) {
					holder.titleView.setText(item.getContent().getName());
					List<Author> authors = BookContentService.getInstance()
							.getAuthors(item.getContent());
					if ((authors != null) && (authors.size() > 0)) {

						holder.authorView.setText(authors.get(0).getName());

						// A first author whose title is "write" is aligned right; any other title
						// is aligned left.
						if (authors.get(0).getTitle()
								.equals("write")) {
							holder.authorView.setGravity(Gravity.RIGHT
									| Gravity.CENTER_VERTICAL);
						} else {
							holder.authorView.setGravity(Gravity.LEFT
									| Gravity.CENTER_VERTICAL);
						}

					} else {
						holder.authorView.setText("");
					}
				}

				// Clears the image when there is no cover, so a recycled holder does not keep
				// another item's cover.
				if (item.getCoverBitmap() != null) {
					holder.thumbView.setImageBitmap(item.getCoverBitmap());
				} else {
					holder.thumbView.setImageBitmap(null);
				}

				holder.checkboxLayout.setVisibility(View.VISIBLE);
				// The checkbox state is restored from the item on each bind because holders are
				// reused.
				holder.checkBox.setChecked(item.isSelected());
				holder.contentLayout.setVisibility(View.VISIBLE);

			} else {
				// Placeholder card: the content area is hidden and the checkbox removed, so it
				// cannot be selected from the UI.
				holder.titleView.setVisibility(View.INVISIBLE);
				holder.authorView.setVisibility(View.INVISIBLE);
				holder.thumbView.setVisibility(View.INVISIBLE);
				holder.downloadLayout.setVisibility(View.VISIBLE);
				holder.contentLayout.setVisibility(View.INVISIBLE);
				holder.checkboxLayout.setVisibility(View.GONE);
				holder.titleView.setText(DeviceUtils
						.toPersianDigits("\u0646\u0627\u0645"));

				if ("MAGAZINE".equals(theme.getThemeName())) {
					holder.authorView.setText(DeviceUtils
							.toPersianDigits("1394/12/9"));
				} else if (ContentCatalog.isTextBookType(theme.getThemeName())) {
					holder.authorView.setText(DeviceUtils
							.toPersianDigits("\u0646\u0627\u0645"));
				}
			}

		}

		@Override
		public int getItemViewType(int position) {
			// Every position shares one view type, so any holder can be recycled for any position,
			// including the placeholder.
			return 330;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public BookViewHolder onCreateViewHolder(
				ViewGroup parent, int viewType) {
			// create a new view
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_local_list_card, parent, false);
			return new BookViewHolder(v);
		}

		public BookItems getItem(int i) {
			return items.get(i);
		}
	}

	/**
	 * Holds one card's views and handles its clicks against the item set by bind, which
	 * onBindViewHolder calls before any click can arrive.
	 */
	protected class BookViewHolder extends
			RecyclerView.ViewHolder implements
			View.OnClickListener, View.OnLongClickListener {

		protected BookItems item;
		private TextView titleView;
		private TextView authorView;
		private ThumbView thumbView;
		private LinearLayout downloadLayout;
		private View contentLayout;
		private View checkboxLayout;
		private AppCompatCheckedTextView checkBox;

		public BookViewHolder(View v) {
			super(v);

			titleView = (TextView) v.findViewById(R.id.textTitle);
			authorView = (TextView) v.findViewById(R.id.textAuthor);
			downloadLayout = (LinearLayout) v.findViewById(
					R.id.linear_download);
			thumbView = (ThumbView) v.findViewById(R.id.imgThumb);
			checkboxLayout = v.findViewById(R.id.checkbox_linear);
			contentLayout = v.findViewById(R.id.linear_content);
			checkBox = (AppCompatCheckedTextView) v.findViewById(
					R.id.checkForDelete);

			checkBox.setOnClickListener(this);

			// Clicks and long clicks on the card area go to this holder; the checkbox gets only a
			// click listener.
			v.findViewById(R.id.cardSelector).setOnClickListener(
					this);
			v.findViewById(R.id.cardSelector)
					.setOnLongClickListener(this);

		}

		public void bind(BookItems item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			// A checkbox click toggles the box and copies the new state into item.selected, which
			// hasSelection and deleteSelected read.
			if (v.equals(checkBox)) {
				checkBox.setChecked(!checkBox.isChecked());
				item.selected = checkBox.isChecked();
			} else {
				// A card with no content is the placeholder, so it opens the shop instead of a
				// content.
				if (item.getContent() != null) {
					GeneralUtil.openContent(BookListActivity.this,
							item.getContent());
				} else
					openIntroShop(v);
			}
		}

		final BookListActivity getOuter() {
			return BookListActivity.this;
		}

		/**
		 * Only content cards show the menu. The method returns true in every case, so the long
		 * press is consumed and no click follows.
		 */
		@Override
		public boolean onLongClick(View v) {
			if (item.getContent() != null) {

				ChoiceDialog dialog = new ChoiceDialog(
						getOuter(),
						item.getContent().getName(),
						Arrays.asList(dialogItems),
						new ChoiceDialog.OnItemChosenListener() {

							@Override
							public void onItemChosen(int position, String value) {
								// Positions follow dialogItems order: 0 shows DRM info, 1 asks for
								// confirmation before calling the service, and 2 calls
								// deleteContent directly and shows a toast.
								switch (position) {
								case 0:
									new DrmInfoDialog(getOuter(), item
											.getContent()).show();
									break;
								case 1:
									DialogPal
											.showAlert(
													BookListActivity.this,
													getString(R.string.delete),
													getString(R.string.are_you_want_to)
															+ " "
															+ item.getContent()
																	.getName()
															+ " "
															+ getString(R.string.remove),
													getString(R.string.yes),
													getString(R.string.no),
													new DialogInterface.OnDismissListener() {

														@Override
														public void onDismiss(
																DialogInterface dialog) {
															// delete content
															BookContentService
																	.getInstance()
																	.getContentSize(
																			item.getContent());

															// Reloads with an empty query rather than the
															// current search text.
															refresh("");

														}
													}, null);
									break;
								case 2:
									BookContentService.getInstance()
											.deleteContent(
													item.getContent().getId());
									ToastUtils.makeText(
											BookListActivity.this,
											R.string.bookmarks_deleted,
											Toast.LENGTH_SHORT).show();
									break;
								}

							}
						});
				dialog.show();
			}
			return true;
		}
	}

	/**
	 * Applies the theme, then sets the long-press menu entries and a default sortKey for BOOK and
	 * MAGAZINE; other themes leave both unchanged.
	 */
	public void initSortOptions() {
		theme.applyTheme();

		String themeName = theme.getThemeName();

		if (themeName.equals("BOOK")) {
			dialogItems = getResources().getStringArray(
					R.array.booklibrary_dialog_items);
			sortKey = "CON_NAME";
		} else if (themeName.equals("MAGAZINE")) {
			dialogItems = getResources().getStringArray(
					R.array.magazinelibrary_dialog_items);
			sortKey = "CON_INSTALL_DATE";
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen opened with this code, re-checks the permission and
		// asks again if it is still missing.
		if (requestCode == REQUEST_STORAGE_PERMISSION) {
			requestStoragePermission();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// theme and the sort defaults are set before super.onCreate and before initViews, which
		// reads both.
		theme = new ThemedActivityHelper(this);
		initSortOptions();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_list_activity);
		initViews(savedInstanceState);
		requestStoragePermission();
	}

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_STORAGE_PERMISSION) {
			// A denial with the rationale suppressed opens the settings dialog, whose cancel
			// closes the activity. A plain denial closes it at once, and a grant or an empty
			// result does nothing.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_DENIED
					&& !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				PermissionUtil.showPermissionSettingsDialog(this,
						getString(R.string.storage_permission),
						REQUEST_STORAGE_PERMISSION, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								BookListActivity.this.finish();
							}
						});
			} else if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
				finish();
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// reload when the number of local items has changed
		if (recyclerView.getAdapter().getItemCount() != buildItems(
				search(searchText.getText().toString())).size())
			refresh(searchText.getText().toString());
	}

	@Override
	protected void onDestroy() {
		// Queued loads may still run after shutdown, but their isFinishing checks keep them from
		// swapping adapters.
		executor.shutdown();
		super.onDestroy();
	}
}
