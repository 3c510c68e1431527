/*
 * Shows the chapter list of a book opened through BookProxy and returns the chosen chapter to the
 * calling activity. onViewCreated builds the BookProxy from the Content argument. loadChapters
 * then creates a ChapterAdapter on a single worker thread and attaches it on the UI thread. A
 * click on a chapter with a path looks it up in flaternPathChapters and finishes the activity with
 * that index as the "chapter" result extra.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.db.model.Entity;
import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.dom.jbook.DOMChapter;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.util.BookProxy;
import net.melsafen.jhub.util.DialogPal;

@TrackedName("Toc")
public class TocFragment extends BaseFragment {
	private static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger(
			"TOCActivity");

	private BookProxy document;

	private ListView listView;

	private Content content;

	public static Fragment newInstance(int pos, Content content) {
		Fragment fragment = new TocFragment();
		Bundle args = createArguments(pos);
		args.putSerializable("content", content);
		fragment.setArguments(args);

		return fragment;
	}

	ExecutorService executor = Executors.newFixedThreadPool(1);

	private void loadChapters() {

		// createAdapter reads the table of contents on the worker thread; only setAdapter runs on
		// the UI thread, and only while the view still exists.
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final ArrayAdapter<? extends Entity> createAdapter = createAdapter();
				runOnUi(new Runnable() {
					@Override
					public void run() {
						if (getView() != null) {
							listView.setAdapter(createAdapter);
						}
					}
				});

			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.bookmarks_fragment, container, false);
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Stops further loads; a load that has already started is not interrupted.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		content = (Content) getArguments().getSerializable("content");

		listView = (ListView) getView().findViewById(R.id.album_list);

		listView.setOnItemClickListener(itemClickListener);

		// Any Throwable while opening the book shows an error dialog and returns before
		// loadChapters, so document stays null and the list stays empty.
		try {
			document = new BookProxy(content);
		} catch (Throwable e) {
			log.error("error reading file", e);
			DialogPal.showAlert(getActivity(), getString(R.string.error),
					getString(R.string.error_loading_file), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {

						}
					});
			return;
		}

		loadChapters();

	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View arg1, int pos, long arg3) {
			DOMChapter chapter = (DOMChapter) adapterView.getItemAtPosition(pos);

			// Chapters with a null path are ignored, so no result is set and the activity stays
			// open.
			if (chapter.path != null) {
				// The scan runs to the end, so the last matching position wins, and -1 is sent
				// when nothing in flaternPathChapters equals the chapter. The index counts
				// positions in flaternPathChapters, while pos counts rows of flaternChapters, so
				// the two need not be equal.
				int index = -1;
				for (int i = 0; i < document.getTOC().flaternPathChapters.size(); i++)
					if (document.getTOC().flaternPathChapters.get(i).equals(chapter)) {
						index = i;
					}

				Intent returnIntent = new Intent();
				returnIntent.putExtra("chapter", index);
				getActivity().setResult(Activity.RESULT_OK, returnIntent);
				getActivity().finish();
			}
		}

	};

	protected ArrayAdapter<? extends Entity> createAdapter() {
		// Called on the worker thread; the adapter is backed by the TOC's flaternChapters list
		// itself.
		return new ChapterAdapter(getActivity(), R.layout.toc_list_row, document.getTOC().flaternChapters);
	}

	public class ChapterAdapter extends ArrayAdapter<DOMChapter> {

		int layoutRes;

		public ChapterAdapter(Context context, int resource, List<DOMChapter> objects) {
			super(context, resource, objects);
			layoutRes = resource;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			DOMChapter chapter = getItem(position);
			if (convertView == null) {
				LayoutInflater layoutInflater = getActivity().getLayoutInflater();
				convertView = layoutInflater.inflate(layoutRes, null);
			}

			TextView text = (TextView) convertView.findViewById(R.id.textToc);
			text.setText(chapter.title);

			ImageView imgView = (ImageView) convertView.findViewById(R.id.imgThumb);
			// Indents 0, 1 and 2 pick images 1 to 3, and deeper indents pick image 4. A negative
			// indent sets nothing, so a recycled row keeps its previous image.
			if (chapter.indent == 0) {
				imgView.setImageResource(R.drawable.list_ornoment_1);
			} else if (chapter.indent == 1) {
				imgView.setImageResource(R.drawable.list_ornoment_2);
			} else if (chapter.indent == 2) {
				imgView.setImageResource(R.drawable.list_ornoment_3);
			} else if (chapter.indent > 2) {
				imgView.setImageResource(R.drawable.list_ornoment_4);
			}

			return convertView;
		}
	}

}
