/*
 * Shows a book's table of contents and returns the index of the chosen chapter to the caller.
 * initialize builds a BookLoader from the "content" extra. If that throws, the error is logged, an
 * alert is shown, the activity finishes when the alert is dismissed, and toc stays null.
 * createAdapter lists the book's chapters. A tap looks up the chapter's position in
 * flaternPathChapters and returns it as the "chapter" extra with RESULT_OK.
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

import java.util.ArrayList;

import net.melsafen.data.list.ListItem;
import net.melsafen.jhub.R;
import app.track.ViewTracker;
import net.melsafen.jhub.content.dom.jbook.DOMChapter;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.ActivitySetup;
import net.melsafen.jhub.util.BookLoader;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.list.BaseListActivity;
import net.melsafen.list.ListActivityConfig;
import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
@ListActivityConfig
(layout = R.layout.bookmark_list, headerLayout = -1, footerLayout = -1, emptyView = -1, progressView = -1, searchField = -1, listView = R.id.album_list, searchButton = -1, clearButton = -1, refreshButton = -1, moreButton = -1, titleView = -1, backButton = -1, menuButton = -1, filterSpinner = -1, paging = false)
public class TOCActivity extends BaseListActivity {

	// Null until a BookLoader is built, and it stays null if loading failed.
	private BookLoader toc;
	static TagLogger log = LoggerFactory.getInstance().getLogger("TOCActivity");
	
	@Override
	protected void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		
		try {
			toc = new BookLoader((Content) getIntent().getExtras().getSerializable("content"));
		} catch (Exception e) {
			log.error("error reading file", e);
			DialogPal.showAlert(this, getString(R.string.error), getString(R.string.error_loading_file), new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			// Skips the title and back-button setup, since the activity closes once the alert is
			// dismissed.
			return;
		}
		
		TextView tv = (TextView) findViewById(R.id.textTitle);
		tv.setText(R.string.toc);
		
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
		// Long presses are reported as handled but do nothing here.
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
		DOMChapter domChapter = (DOMChapter) selectedItem;
		// A chapter without a path cannot be opened, so the tap is ignored and no result is set.
		if (domChapter.path == null)
			return;

		// The scan goes through every entry without breaking, so when several entries equal the
		// chapter the last index wins. If none matches, -1 is returned. For example, matches at
		// positions 2 and 5 give 5.
		int pos = -1;

		for (int i = 0; i < toc.getBook().flaternPathChapters.size(); i++)
			if (toc.getBook().flaternPathChapters.get(i).equals(domChapter))
				pos = i;

		Intent intent = new Intent();
		intent.putExtra("chapter", pos);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected ArrayAdapter<? extends ListItem> createAdapter() {
		// The list shows flaternChapters, but the returned index refers to flaternPathChapters, so
		// a row position is not the result index.
		// Without a loaded book the list stays empty while the error dialog is shown.
		if (toc == null)
			return new TocAdapter(this, this, R.layout.toc_list_row, new ArrayList<DOMChapter>());
		TocAdapter tocAdapter = new TocAdapter(this, this, R.layout.toc_list_row, toc.getBook().flaternChapters);
		return tocAdapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and ActivitySetup come before super.onCreate so views inflated there use them. The
		// screen name is then reported to ViewTracker.
		setTheme(R.style.book_list);		
		ActivitySetup.apply(this);
		super.onCreate(savedInstanceState);
		ViewTracker.trackView(this, getClass().getSimpleName());
	}

}
