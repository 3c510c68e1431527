/*
 * Lists the bookmarks stored for one piece of content and hands the chosen one back to the caller.
 * The content arrives as the serializable "content" extra, read in initialize, and createAdapter
 * uses its id to fetch the bookmarks from LibraryService, so that extra must be present. A tap
 * returns the bookmark under the "bookmark" extra with RESULT_OK and closes the screen. A long
 * press shows a delete question, and its dismiss listener removes the bookmark and reloads the
 * list.
 */
package net.melsafen.jhub.jbook.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.melsafen.data.list.ListItem;
import net.melsafen.jhub.R;
import app.track.ViewTracker;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.ActivitySetup;
import net.melsafen.jhub.service.LibraryService;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.list.BaseListActivity;
import net.melsafen.list.ListActivityConfig;

@ListActivityConfig
(layout = R.layout.bookmark_list, headerLayout = -1, footerLayout = -1, emptyView = -1, progressView = -1, searchField = -1, listView = R.id.album_list, searchButton = -1, clearButton = -1, refreshButton = -1, moreButton = -1, titleView = -1, backButton = -1, menuButton = -1, filterSpinner = -1, paging = false)
public class BookmarkActivity extends BaseListActivity {

	// Refilled by each createAdapter call and handed to the adapter.
	private List<Bookmark> bookmarks;
	private Content content;
	@Override
	protected void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		
		// getExtras() and the "content" extra are expected to exist, since createAdapter later
		// calls content.getId() on this value.
		content = (Content) getIntent().getExtras().getSerializable("content");
		
		TextView tv = (TextView) findViewById(R.id.textTitle);
		tv.setText(R.string.bookmarks);
		
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linBackTitle);
		linearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	@Override
	protected boolean onItemLongClick(ListItem selectedItem) {
		// Declared final so the dismiss listener can reach it; the list holds Bookmark items, so
		// the cast holds.
		final Bookmark selectedItem2 = (Bookmark) selectedItem;
		DialogPal.showAsk(net.melsafen.jhub.jbook.activity.BookmarkActivity.this, getString(R.string.delete), getString(R.string.are_you_want_to)+" "+ getString(R.string.this_bookmark) +" "+ getString(R.string.remove), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {				
				// Deletes in the dismiss listener, then reloadList refreshes the list so the
				// removed row goes away.
				LibraryService.getInstance().deleteBookmark(selectedItem2);
				reloadList();
			}
		}, null);	
		
		return true;
	}

	@Override
	protected void onItemSelected(ListItem selectedItem) {
	}

	@Override
	protected Class<? extends Activity> getNextActivity() {
		return null;
	}

	@Override
	protected void onRefresh() {
	}

	@Override
	protected void onItemClick(ListItem selectedItem) {
		Intent intent = new Intent();
		// Bookmark is put as an extra, so the caller reads it back under the "bookmark" key.
		intent.putExtra("bookmark", (Bookmark) selectedItem);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected ArrayAdapter<? extends ListItem> createAdapter() {
		// Runs again on each reload, so the list shows the bookmarks stored at that moment.
		bookmarks = LibraryService.getInstance().getBookmarks(content.getId());
		final BookmarkAdapter bookmakrListAdapter = new BookmarkAdapter(this, this, R.layout.bookmark_list_row, bookmarks);
		// The empty notice is toggled on the UI thread because views may only be touched there.
		// With no bookmarks the notice gets the empty background and message; otherwise it is
		// hidden.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (bookmakrListAdapter.getCount() == 0) {
					findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
					findViewById(R.id.notification_relative).setBackgroundResource(R.drawable.jb_list_empty_notify_bg);
					((TextView) findViewById(R.id.notification)).setText(R.string.no_bookmark_for_bok);
				} else {					
					findViewById(R.id.notification_relative).setVisibility(View.GONE);
				}
			}
		});
		return bookmakrListAdapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and ActivitySetup are applied before super.onCreate so they are in effect for
		// views inflated there. The screen name is then reported to ViewTracker.
		setTheme(R.style.book_list);
		ActivitySetup.apply(this);
		super.onCreate(savedInstanceState);
		ViewTracker.trackView(this, getClass().getSimpleName());
	}

}
