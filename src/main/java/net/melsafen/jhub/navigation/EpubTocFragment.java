/*
 * Shows the table of contents of the book open in the EpubReader that Request.getInstance()
 * returns. onViewCreated builds a TocAdapter over the tree held in the reader's book model and
 * passes it the result of findNearestHighlight. When there is no model or the adapter is empty, it
 * shows a no-contents notice instead. When the superclass's d callback does not handle an element
 * itself, navigateTo closes the host activity and calls a series of reader methods with that
 * entry's reference.
 */
package net.melsafen.jhub.navigation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.log.LoggerFactory;
import app.reader.library.core.application.Request;
import app.reader.core.tree.TreeNode;
import app.reader.settings.AppUtils;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.fragment.BaseFragment;

import org.geometerplus.fbreader.fbreader.EpubReader;

@TrackedName("EpubToc")
public class EpubTocFragment extends BaseFragment {
	private static LoggerFactory.TagLogger log = LoggerFactory.getInstance()
			.getLogger("EpubTocFragment");

	private TocAdapter tocAdapter;
	private ListView listView;

	public static Fragment newInstance(int pos, Content content) {
		Fragment fragment = new EpubTocFragment();
		Bundle args = createArguments(pos);
		args.putSerializable("content", content);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.bookmarks_fragment,
				container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Content content = (Content) getArguments().getSerializable("content");
		// listView must be assigned before TocAdapter is built, because its constructor hands
		// listView to the superclass.
		listView = (ListView) getView().findViewById(R.id.album_list);

		// The cast requires the current reader instance to be an EpubReader; any other type throws
		// ClassCastException.
		EpubReader reader = (EpubReader) Request.getInstance();

		if (reader.getBookModel() != null) {
			org.geometerplus.fbreader.bookmodel.a_2 tree = reader.getBookModel().a;
			tocAdapter = new TocAdapter(tree);
			org.geometerplus.fbreader.bookmodel.a_2 highlight = reader.findNearestHighlight();
			tocAdapter.e(highlight);

			if (tocAdapter.getCount() != 0) {
				getView().findViewById(R.id.notification_relative).setVisibility(
						View.GONE);
				// A non-empty table hides the notice and returns, so the code below runs only when
				// the model is missing or the adapter has no items.
				return;
			}
		}

		getView().findViewById(R.id.notification_relative).setVisibility(
				View.VISIBLE);
		((TextView) getView().findViewById(R.id.notification))
				.setText(R.string.no_toc_for_book);

	}

	private final class TocAdapter extends org.geometerplus.android.fbreader.a_2 {
		TocAdapter(org.geometerplus.fbreader.bookmodel.a_2 tree) {
			super(listView, tree);
		}

		/**
		 * Does nothing when treeitem.d() returns null. Otherwise it finishes the host activity
		 * first and calls bookmarkCurrentPage before mainView.b receives ref.a and two zeros.
		 * restoreView and refreshPosition run last, in that order.
		 */
		void navigateTo(org.geometerplus.fbreader.bookmodel.a_2 treeitem) {
			final org.geometerplus.fbreader.bookmodel.a_2.a_3 ref = treeitem.d();
			if (ref != null) {
				EpubTocFragment.this.getActivity().finish();
				EpubReader reader = (EpubReader) Request
						.getInstance();
				reader.bookmarkCurrentPage();
				reader.mainView.b(ref.a, 0, 0);
				reader.restoreView();
				reader.refreshPosition();
			}

		}

		/**
		 * Gives the superclass the first chance at the element. When the superclass does not
		 * handle it, the element is cast to a tree entry and passed to navigateTo. Returns true in
		 * both cases.
		 */
		@Override
		protected boolean d(TreeNode<?> element) {
			if (super.d(element)) {
				return true;
			}
			navigateTo((org.geometerplus.fbreader.bookmodel.a_2) element);
			return true;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row; a new row is inflated with the parent but not attached, so it
			// takes the list's layout parameters.
			if (view == null) {
				Context context = parent.getContext();
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.toc_list_row, parent, false);
			}

			org.geometerplus.fbreader.bookmodel.a_2 chapter = (org.geometerplus.fbreader.bookmodel.a_2) getItem(position);
			TextView text = (TextView) view.findViewById(R.id.textToc);
			text.setText(chapter.e());

			ImageView imgView = (ImageView) view.findViewById(R.id.imgThumb);
			imgView.setImageResource(R.drawable.list_ornoment_1);
			// c values 2 and 3 pick their own image, and values of 4 and above pick the fourth.
			// Everything else keeps the default set above.
			if (chapter.c == 1) {
				imgView.setImageResource(R.drawable.list_ornoment_1);
			} else if (chapter.c == 2) {
				imgView.setImageResource(R.drawable.list_ornoment_2);
			} else if (chapter.c == 3) {
				imgView.setImageResource(R.drawable.list_ornoment_3);
			} else if (chapter.c >= 4) {
				imgView.setImageResource(R.drawable.list_ornoment_4);
			}

			return view;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			final org.geometerplus.fbreader.bookmodel.a_2 treeitem = (org.geometerplus.fbreader.bookmodel.a_2) getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
			// Entries whose b() is false get no context menu at all.
			if (!treeitem.b()) {
				return;
			}

			menu.setHeaderTitle(treeitem.e());
			// Item id 0 is labelled collapse when the adapter's b(treeitem) is true and expand
			// otherwise; id 1 is always the read-text entry.
			menu.add(0, 0, 0,
					AppUtils.getString(b(treeitem) ? R.string.fbreader_collapseTree
							: R.string.fbreader_expandTree));
			menu.add(0, 1, 0, AppUtils.getString(R.string.fbreader_readText));
		}
	}
}
