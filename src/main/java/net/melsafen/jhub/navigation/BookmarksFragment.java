/*
 * Lists the bookmarks stored for one Content item, lets the user open or delete one, and reloads
 * the list after each deletion. refresh runs loadAdapter on a single worker thread, which queries
 * BookContentService and posts list and notice updates back through runOnUi. The first load
 * creates the adapter around the fetched list, and later loads replace that list's contents in
 * place. Tapping a row returns it as the activity result and finishes the host activity.
 */
package net.melsafen.jhub.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.db.model.Entity;
import app.reader.library.core.application.Request;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.util.DialogPal;

import org.geometerplus.fbreader.fbreader.EpubReader;

@TrackedName("BookBookmarks")
public class BookmarksFragment extends BaseFragment {

	private Content content;

	private ListView listView;

	/**
	 * The Content goes into the arguments as a Serializable under "content", which onViewCreated
	 * reads back.
	 */
	public static Fragment newInstance(int pos, Content content) {
		Fragment fragment = new BookmarksFragment();
		Bundle args = createArguments(pos);
		args.putSerializable("content", content);
		fragment.setArguments(args);

		return fragment;
	}

	private List<Bookmark> bookmarks;
	private BookmarkAdapter adapter;
	/**
	 * A single thread runs bookmark loads one after another, so two loads never fill the shared
	 * list at once.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(1);

	private void refresh() {
		// After onDestroy shuts the executor down, submit would throw RejectedExecutionException,
		// so a late refresh, such as one from the delete dialog, is dropped instead.
		if (executor.isShutdown())
			return;
		executor.submit(new Runnable() {

			@Override
			public void run() {
				final ArrayAdapter<? extends Entity> loadAdapter = loadAdapter();
				runOnUi(new Runnable() {

					@Override
					public void run() {
						// The view may be gone by the time the load finishes, and then there is
						// nothing to update.
						if (getView() != null) {
							// The adapter is attached only once; later loads have already refilled
							// its list, so only a change notice is needed.
							if (listView.getAdapter() == null)
								listView.setAdapter(loadAdapter);
							else
								((BookmarkAdapter) listView.getAdapter()).notifyDataSetChanged();
						}

					}
				});
			}
		});
	}

	@Override
	public void onDestroy() {
		// Stops accepting new loads; a load that is already running is not interrupted.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.bookmarks_fragment, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// content must be set before refresh, because loadAdapter reads its id on the worker
		// thread.
		content = (Content) getArguments().getSerializable("content");
		listView = (ListView) getView().findViewById(R.id.album_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openBookmark((Entity) parent.getItemAtPosition(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long arg3) {
				final Entity entity = (Entity) adapterView.getItemAtPosition(pos);

				// Returning true marks the long press as consumed, so a normal item click does not
				// also open the bookmark.
				return confirmDelete(entity);
			}

		});

		refresh();
	}

	/**
	 * The entity is cast to Bookmark, so the list must hold only bookmarks. The listener handed to
	 * DialogPal.showAlert deletes through the EPUB reader for "EBOOK" content and through
	 * BookContentService for every other type, then reloads the list.
	 */
	protected boolean confirmDelete(final Entity entity) {

		final Bookmark bookmark = (Bookmark) entity;
		DialogPal.showAlert(getActivity(), getString(R.string.delete), getString(R.string.are_you_want_to)
				+ " " + getString(R.string.this_bookmark) + " " + getString(R.string.remove),
				getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (bookmark.getContent().getType().equals("EBOOK")) {
							((EpubReader) Request.getInstance()).deleteBookmark(bookmark);
						} else {
							BookContentService.getInstance().deleteBookmark(bookmark);
						}
						refresh();
					}
				}, null);

		return true;
	}

	/**
	 * Passes the chosen bookmark back as the "bookmark" extra with RESULT_OK and closes the host
	 * activity.
	 */
	protected void openBookmark(Entity entity) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("bookmark", entity);
		getActivity().setResult(Activity.RESULT_OK, returnIntent);
		getActivity().finish();
	}

	/**
	 * Runs on the worker thread, where it blocks on the bookmark query, and leaves every change to
	 * the list and the views to runOnUi.
	 */
	protected ArrayAdapter<? extends Entity> loadAdapter() {

		final List<Bookmark> list = BookContentService.getInstance().getAllBookmarks(content.getId().longValue());

		// On the first load the fetched list becomes the adapter's backing list, so later loads
		// must change that same list object rather than replace it.
		if (adapter == null) {
			bookmarks = list;
			adapter = new BookmarkAdapter(getActivity(), R.layout.bookmark_list_row, bookmarks);
		} else {
			// The backing list is swapped on the UI thread so the ListView never sees it
			// half-filled.
			runOnUi(new Runnable() {

				@Override
				public void run() {
					bookmarks.clear();
					bookmarks.addAll(list);
					adapter.notifyDataSetChanged();
					listView.invalidateViews();
				}
			});

		}
		// Shows the empty-list notice when the adapter holds no bookmarks and hides it otherwise;
		// this is posted after the list replacement above.
		runOnUi(new Runnable() {

			@Override
			public void run() {
				if (getView() == null)
					return;
				if (adapter.getCount() == 0) {

					getView().findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
					((TextView) getView().findViewById(R.id.notification))
							.setText(R.string.no_bookmark_for_bok);

				} else
					getView().findViewById(R.id.notification_relative).setVisibility(View.GONE);
			}
		});
		return adapter;
	}

	public class BookmarkAdapter extends ArrayAdapter<Bookmark> {

		int layoutRes;

		public BookmarkAdapter(Context context, int resource, List<Bookmark> objects) {
			super(context, resource, objects);
			layoutRes = resource;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Bookmark bookmark = getItem(position);
			// A recycled row view is reused, and only a missing one is inflated.
			if (convertView == null) {
				LayoutInflater layoutInflater = getActivity().getLayoutInflater();
				convertView = layoutInflater.inflate(layoutRes, null);
			}

			TextView textTitle = (TextView) convertView.findViewById(R.id.textTitle);
			textTitle.setText(bookmark.getTitle());

			TextView textPage = (TextView) convertView.findViewById(R.id.textPage);
			// BOOK, EBOOK and PBOOK (whose description is the page its reader showed) show the stored
			// description. Any other type clears the page text.
			if ("BOOK".equals(bookmark.getContent().getType())
					|| "EBOOK".equals(bookmark.getContent().getType())
					|| "PBOOK".equals(bookmark.getContent().getType())) {
				textPage.setText(bookmark.getDescription());
			} else {
				textPage.setText("");
			}

			return convertView;
		}

	}

}
