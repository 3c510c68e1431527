/*
 * Shows a searchable, sortable grid of stored content of one type, chosen by the subclass through
 * getContentType, with checkboxes for bulk deletion. Every reload goes through loadAlbums: it
 * queries MediaService with the search text, that type and sortKey, wraps the results in BookItems
 * behind one leading item with no content, and swaps a fresh ContentAdapter into the recycler
 * view. Typing, the search key, the sort dialog and both delete paths all end in loadAlbums.
 * Selection and deletion are broadcast through BroadcastHandler with the album as a serializable
 * extra. onActivityCreated must set searchField before initViews reads it, and initViews reads the
 * saved sort key before the order button label is written.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.BookAdapter;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.jstore.fragment.DownloadedMediaListFragment;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ChoiceDialog;

@TrackedName("BaseMediaList")
public abstract class BaseMediaListFragment extends DownloadedMediaListFragment
		implements TextWatcher {
	/**
	 * Holds "CON_NAME", "CON_INSTALL_DATE" or "CON_PUBLISH_DATE" once picked in the order dialog;
	 * it is passed to searchContents and written to preferences, per content type, on each label
	 * update.
	 */
	protected String sortKey;

	private EditText searchField;

	public BaseMediaListFragment() {
		LoggerFactory.getInstance().getLogger("BaseMediaListFragment");
	}

	/**
	 * The query runs on the calling thread, and the resulting list always starts with the
	 * content-less item from toBookItems.
	 */
	private ContentAdapter createAdapter(String keyword) {
		return new ContentAdapter(toBookItems(queryContents(keyword)));
	}

	/**
	 * The broadcast action is the same string as the given action; any other action sends nothing.
	 */
	private void sendAlbumEvent(String action, Content album) {

		if (action.equals("select_album")) {
			Bundle extras = new Bundle();
			extras.putSerializable("album", album);
			BroadcastHandler.sendBroadcastWithExtras(
					"select_album", extras);
		} else if (action.equals("delete_album")) {
			Bundle extras = new Bundle();
			extras.putSerializable("album", album);
			BroadcastHandler.sendBroadcastWithExtras(
					"delete_album", extras);
		}
	}

	private List<Content> queryContents(String keyword) {
		return MediaService.getInstance().searchContents(
				new String[] { getContentType() }, keyword, sortKey);
	}

	/**
	 * The spinner is shown, the adapter is built on the current thread, then the swap and hiding
	 * are posted; called from a UI listener, runOnUiThread runs each action at once, so these
	 * steps happen in order.
	 */
	private void loadAlbums(String keyword) {
		final ProgressBar progressBar = (ProgressBar) getActivity()
				.findViewById(R.id.album_list_progress);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});

		final ContentAdapter adapter = createAdapter(keyword);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passing true makes the recycler view drop and recycle the old rows instead of
				// reusing them with the new adapter.
				recyclerView.swapAdapter(adapter, true);
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}

			}
		});
	}

	/**
	 * Only the search IME action is consumed: it hides the keyboard and reloads with the untrimmed
	 * field text; other actions return false and get the default handling.
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				GeneralUtil.hideKeyboard(v);
				loadAlbums(searchField.getText().toString());
				return true;
			}
			return false;
		}
	};

	/**
	 * The back key first clears a search that is typed in (which reloads the whole list), and is
	 * consumed then; any other key, or back with no search, is left to the activity.
	 */
	public boolean handleKeyDown(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK && searchField != null && searchField.length() > 0) {
			searchField.setText("");
			return true;
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Runs after every edit, so each keystroke queries again; clearing the field from
		// handleKeyDown reloads the full list through here.
		loadAlbums(editable.toString().trim());
	}

	/**
	 * Only redraws the row whose content has that uuid, from its existing BookItems; the item
	 * stays in the list, and nothing happens when no row matches (-1).
	 */
	public void removeContent(Long contentUuid) {
		ContentAdapter adapter = (ContentAdapter) recyclerView.getAdapter();
		int index = adapter.indexOfContent(contentUuid);
		if (index != -1)
			adapter.notifyItemChanged(index);
	}

	/**
	 * Called for each selected item, or for the long-pressed one, before the delete broadcast and
	 * the reload.
	 */
	protected abstract void deleteContent(Content content);

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Walks the adapter as it stood; the single reload with an empty keyword afterwards rebuilds
	 * the list from a new query.
	 */
	private void deleteSelectedItems() {
		for (int i = 0; i < getAdapter().getItemCount(); i++) {
			BookItems bookItems = getAdapter().getItem(i);
			if (bookItems.isSelected()) {
				deleteContent(bookItems.getContent());
				sendAlbumEvent("delete_album",
						bookItems.getContent());
			}
		}

		loadAlbums("");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These views are looked up in the activity layout, not in this fragment's own view.
		searchField = (EditText) getActivity().findViewById(R.id.text_search);
		searchField.addTextChangedListener(this);
		searchField.setOnEditorActionListener(editorActionListener);

		ImageButton deleteButton = (ImageButton) getActivity().findViewById(
				R.id.btndelete);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The confirm dialog appears only when at least one row is checked;
				// deleteSelectedItems runs from the dismiss listener handed to
				// DialogPal.showAlert.
				if (hasSelectedItems()) {
					DialogPal.showAlert(getActivity(),
							getString(R.string.delete),
							getString(R.string.are_you_want_delete_selected_items),
							getString(R.string.yes), getString(R.string.no),
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									deleteSelectedItems();
								}
							}, null);
				}
			}
		});
		// Must come after searchField is set above, since initViews reads its text.
		initViews();
	}

	protected abstract void onActionClick(View view);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.jm_album_list, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when the shown count differs from a freshly built list; e.g. 5 shown
		// (leading item plus 4) against 3 results (4 items) triggers a reload, while a change that
		// keeps the count does not.
		if (getAdapter().getItemCount() != toBookItems(
				queryContents(searchField.getText().toString())).size())
			loadAlbums(searchField.getText().toString());
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

	private boolean hasSelectedItems() {
		for (int i = 0; i < getAdapter().getItemCount(); i++) {
			BookItems bookItems = getAdapter().getItem(i);
			if (bookItems.isSelected())
				return true;
		}

		return false;
	}

	@Override
	protected abstract String getContentType();

	@Override
	protected void initViews() {
		sortKey = "CON_NAME";

		// Read from the preference named by "PREFS_SORT_LOCAL_" plus the content type, the same
		// key updateOrderButtonText writes.
		sortKey = PrefsHelper.getSuffixedString(getActivity(),
				"PREFS_SORT_LOCAL_", getContentType());
		// Both calls use getView(), so they need the fragment view, which exists by the time
		// onActivityCreated runs.
		setupOrderButton();
		updateOrderButtonText();

		recyclerView = (AutofitGridRecyclerView) getView().findViewById(
				R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		// An empty adapter is installed first so the recycler view has one before loadAlbums swaps
		// in the real list.
		recyclerView.setAdapter(new ContentAdapter(new ArrayList<BookItems>()));
		loadAlbums(searchField.getText().toString());

	}

	@Override
	public List<BookItems> toBookItems(List<Content> contents) {
		List<BookItems> list = new ArrayList<>();
		// The leading item has no content, so its row shows no checkbox state and a click goes to
		// onActionClick; content rows sit at 1..n, e.g. 3 results give 4 items.
		list.add(new BookItems(null));

		for (Content content : contents) {
			list.add(new BookItems(content));
		}
		return list;
	}

	/**
	 * A checkbox click toggles selection, a click elsewhere broadcasts "select_album" for content
	 * or calls onActionClick for the leading item, and a long press opens a per-type menu.
	 */
	protected class ContentViewHolder extends MediaViewHolder implements
			View.OnLongClickListener {
		private AppCompatCheckedTextView checkBox;
		private View checkBoxLayout;

		public ContentViewHolder(View itemView) {
			super(itemView);
			checkBox = (AppCompatCheckedTextView) this.itemView
					.findViewById(R.id.checkForDelete);
			checkBox.setOnClickListener(this);
			checkBoxLayout = this.itemView.findViewById(R.id.checkbox_linear);
			itemView.findViewById(R.id.cardSelector).setOnLongClickListener(
					this);
			itemView.findViewById(R.id.checkbox_linear).setVisibility(
					View.VISIBLE);
		}

		@Override
		public void setBookItems(BookItems bookItems) {
			super.setBookItems(bookItems);
			if (bookItems.getContent() != null) {
				checkBoxLayout.setVisibility(View.VISIBLE);
				checkBox.setChecked(bookItems.isSelected());
			}
		}

		@Override
		public void onClick(View view) {
			if (view.equals(checkBox)) {
				checkBox.setChecked(!checkBox.isChecked());
				// The choice is kept on the BookItems, which hasSelectedItems and
				// deleteSelectedItems read.
				bookItems.selected = checkBox.isChecked();
			} else {
				if (bookItems.getContent() != null) {
					sendAlbumEvent("select_album",
							bookItems.getContent());
				} else {
					onActionClick(view);
				}
			}
		}

		@Override
		public boolean onLongClick(View view) {
			if (bookItems.getContent() != null) {
				List<String> items = new ArrayList<>();

				// "MUSIC" gets the music menu and every other type the movie menu; only index 0,
				// delete, is acted on below.
				if (getContentType().equals("MUSIC")) {
					items.addAll(Arrays.asList(getResources().getStringArray(
							R.array.music_dialog_items)));
				} else {
					items.addAll(Arrays.asList(getResources().getStringArray(
							R.array.movie_dialog_items)));
				}

				ChoiceDialog dialog = new ChoiceDialog(getActivity(), bookItems
						.getContent().getName(), items,
						new ChoiceDialog.OnItemChosenListener() {

							@Override
							public void onItemChosen(int index, String item) {
								switch (index) {
								case 0:
									// delete item
									DialogPal
											.showAlert(
													getActivity(),
													getString(R.string.delete),
													getString(R.string.are_you_want_to)
															+ " "
															+ bookItems
																	.getContent()
																	.getName()
															+ " "
															+ getString(R.string.remove),
													getString(R.string.yes),
													getString(R.string.no),
													new DialogInterface.OnDismissListener() {
														@Override
														public void onDismiss(DialogInterface dialogInterface) {
															deleteContent(bookItems
																	.getContent());
															sendAlbumEvent(
																	"delete_album",
																	bookItems
																			.getContent());

															// Reloads with an empty keyword, so the whole list
															// for this type is shown.
															loadAlbums("");
														}
													}, null);
									break;
								}
							}
						});

				dialog.show();

			}
			// The long press is always consumed, even on the leading item, so no click follows it.
			return true;
		}

	}

	private class ContentAdapter extends BookAdapter<ContentViewHolder> {
		private ContentAdapter(List<BookItems> bookItems) {
			super(bookItems);
		}

		/**
		 * Linear scan that skips the content-less item; returns -1 when no uuid is equal.
		 */
		public int indexOfContent(Long contentUuid) {
			for (int i = 0; i < getItemCount(); i++) {
				BookItems bookItem = getItem(i);
				if (bookItem.getContent() != null
						&& bookItem.getContent().getUuid().equals(contentUuid))
					return i;
			}

			return -1;
		}

		@Override
		public ContentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.row_local_list_card, viewGroup, false);
			return new ContentViewHolder(view);
		}
	}

	/**
	 * Labels from sort_items_media_only pair by position with the three keys below, and the
	 * current key is passed as preselected; a choice updates the label (which saves it) and
	 * reloads with the current search text.
	 */
	private void setupOrderButton() {
		final Button orderBtn = (Button) getView().findViewById(R.id.order_btn);
		orderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<String> selectedItems = new ArrayList<>();
				List stringList1 = new ArrayList();
				List<String> sortKeys = new ArrayList<>();

				selectedItems.add(sortKey);
				stringList1.addAll(Arrays.asList(getResources()
						.getStringArray(R.array.sort_items_media_only)));
				sortKeys.add("CON_NAME");
				sortKeys.add("CON_INSTALL_DATE");
				sortKeys.add("CON_PUBLISH_DATE");

				ChoiceDialog dialog = new ChoiceDialog(getContext(),
						getString(R.string.order_by), stringList1, sortKeys,
						selectedItems,
						new ChoiceDialog.OnItemChosenListener() {
							@Override
							public void onItemChosen(int i, String s) {
								sortKey = s;
								updateOrderButtonText();
								loadAlbums(searchField.getText().toString());
							}
						});

				dialog.show();
			}
		});
	}

	private void updateOrderButtonText() {
		final Button orderBtn = ((Button) getView().findViewById(R.id.order_btn));
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.order_by));
		sb.append(" ");

		// Label indexes 0, 1 and 2 follow the key order used in setupOrderButton; an unknown key
		// leaves just the "order by" text and a space.
		switch (sortKey) {
		case "CON_NAME":
			sb.append(getResources().getStringArray(R.array.sort_items_media_only)[0]);
			sb.append(" ");
			break;
		case "CON_INSTALL_DATE":
			sb.append(getResources().getStringArray(R.array.sort_items_media_only)[1]);
			sb.append(" ");
			break;
		case "CON_PUBLISH_DATE":
			sb.append(getResources().getStringArray(R.array.sort_items_media_only)[2]);
			sb.append(" ");
			break;
		}

		orderBtn.setText(sb.toString());
		// Every call saves sortKey, so the choice is restored by initViews next time.
		PrefsHelper.putSuffixedString(getActivity(),
				"PREFS_SORT_LOCAL_", getContentType(),
				sortKey);
	}
}
