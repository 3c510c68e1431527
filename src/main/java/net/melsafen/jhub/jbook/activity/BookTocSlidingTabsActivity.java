/*
 * Shows a content's bookmarks and table of contents as swipeable tabs. onCreate reads the content
 * and the starting tab from the intent. setupTabs then inflates the layout, attaches a
 * TocPagerAdapter whose tab list depends on the content type, and links the TabLayout to the
 * ViewPager. content must be read before setupTabs, because both the adapter constructor and
 * getItem use it.
 */
package net.melsafen.jhub.jbook.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import app.track.TrackedName;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.BasePagerActivity;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import net.melsafen.jhub.navigation.BookmarksFragment;
import net.melsafen.jhub.navigation.EpubTocFragment;
import net.melsafen.jhub.navigation.TocFragment;
import net.melsafen.jhub.util.GeneralUtil;

/**
 * This sample shows a typical usage of a {@link TabLayout} with a
 * {@link ViewPager}.
 *
 */
@TrackedName("BookToc")
public class BookTocSlidingTabsActivity extends BasePagerActivity {

	// Content
	private Content content;
	
	private ViewPager viewPager;
	/**
	 * Tab selected when the pager opens, taken from the "tab" extra.
	 */
	private int initialTab;

	@Override
	protected ViewPager getViewPager() {
		return (ViewPager) findViewById(R.id.viewpager);
	}

	protected PagerAdapter createAdapter() {
		return new TocPagerAdapter(getSupportFragmentManager());
	}

	protected void setupTabs() {
		setContentView(R.layout.book_toc_slidingtabs_activity);
		viewPager = getViewPager();
		// The content area stays hidden while the pager and tabs are wired, and is shown again at
		// the end of setup.
		findViewById(R.id.sample_content_fragment).setVisibility(View.GONE);
		viewPager.setAdapter(createAdapter());
		// Keeps one page on each side of the current one alive.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setCurrentItem(initialTab);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(viewPager);

		// Selects initialTab again once the tabs are attached; ViewPager clamps it to the last tab
		// when there is only one.
		viewPager.setCurrentItem(initialTab);
		findViewById(R.id.sample_content_fragment).setVisibility(View.VISIBLE);
		GeneralUtil.styleTabLayout(tabLayout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and translucent status are set before super.onCreate so the window picks them up.
		setTheme(R.style.book);
		// set translucent status
		ThemedActivityHelper.setTranslucentStatus(this);
		super.onCreate(savedInstanceState);
		
		content = (Content)getIntent().getSerializableExtra("content");
		// Defaults to 1, the table-of-contents tab for BOOK and EBOOK.
		initialTab = getIntent().getIntExtra("tab", 1);

		setupTabs();

		((TextView) findViewById(R.id.textTitle)).setText(content.getName());

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BookTocSlidingTabsActivity.this.finish();
			}
		});
	}
	
	protected class TocPagerAdapter extends FragmentStatePagerAdapter {

		protected List<String> titles = new ArrayList<String>();

		TocPagerAdapter(FragmentManager fm) {
			super(fm);

			String type = content.getType();

			// BOOK and EBOOK get bookmarks at 0 and the table of contents at 1; PBOOK gets only
			// bookmarks; any other type gets no tabs, so getCount returns 0.
			switch (type) {
			case "BOOK":
            case "EBOOK":
				titles.add(0, getString(R.string.bookmarks));
				titles.add(1, getString(R.string.toc));
				break;
            case "PBOOK":
                titles.add(0, getString(R.string.bookmarks));
                break;
            default:
                break;
			}

		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Fragment getItem(int position) {

			switch (position) {
			case 1:// toc
				String type = content.getType();
				boolean isEbook = false;
				// Only EBOOK uses EpubTocFragment; BOOK gets TocFragment.
				switch (type) {
				case "EBOOK":
					isEbook = true;
					break;
				}

				if (isEbook)
					return EpubTocFragment.newInstance(position,
							content);
				return TocFragment.newInstance(position,
						content);
			case 0:// bookmark
				return BookmarksFragment.newInstance(position,
						content);
			default:
				// No fragment exists beyond the two defined tabs.
				return null;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}

}
