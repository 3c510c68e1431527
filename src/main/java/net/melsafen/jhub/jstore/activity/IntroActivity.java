/*
 * Shows a paged screen for one content theme, using the inherited navigator's theme name and the
 * inherited screen's rows. ShopPagerAdapter lays out the pages. For themes with a local library
 * (setupTitleSearch), page 0 lists downloaded items and page 1 shows categories; otherwise page 0
 * is categories. The screen rows follow in reverse order, each as a shop, account-list or
 * category-list fragment. selectLastPage picks the starting page from the third path segment of
 * the intent URI and falls back to the last page.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.res.TypedArray;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonVitrinRow;
import net.melsafen.jhub.jstore.fragment.AccountListFragment;
import net.melsafen.jhub.jstore.fragment.CategoriesFragment;
import net.melsafen.jhub.jstore.fragment.DownloadedBookListFragment;
import net.melsafen.jhub.jstore.fragment.DownloadedMediaListFragment;
import net.melsafen.jhub.jstore.fragment.ListFragment;
import net.melsafen.jhub.jstore.fragment.ShopFragment;
import net.melsafen.jhub.util.GeneralUtil;

@TrackedName("Intro")
public class IntroActivity extends VitrinSlidingActivity {

  public IntroActivity() {
    super();
    LoggerFactory.getInstance().getLogger("IntroShopActivity");
  }

  /**
   * Book themes get the downloaded-book list and music, audio-book or movie themes get the media
   * list; any other theme gets null.
   */
  private Fragment createFragment(final int pos) {
    if (ContentCatalog.isBookType(navigator.getThemeName()))
      return DownloadedBookListFragment.newInstance(pos, navigator.getThemeName(), true);
    else if (ContentCatalog.isMusicType(navigator.getThemeName())
        || ContentCatalog.isAudioBookType(navigator.getThemeName())
        || ContentCatalog.isMovieType(navigator.getThemeName()))
      return DownloadedMediaListFragment.newInstance(pos, navigator.getThemeName(), true);
    else
      return null;
  }

  @Override
  public SonComplexRow buildDefaultRow() {
    return null;
  }

  @Override
  public String getScreenId() {
    // For example, theme "MUSIC" gives "tabsmusic"; buildVitrinRow also uses this value as the row
    // ident.
    return "tabs" + navigator.getThemeName().toLowerCase();
  }

  /**
   * True adds the library page in front of categories, which shifts every later page index by one.
   */
  private boolean setupTitleSearch() {
    return ContentCatalog.isBookType(navigator.getThemeName()) || navigator.getThemeName().equals("MOVIE")
        || navigator.getThemeName().equals("MUSIC") || navigator.getThemeName().equals("ABOOK");
  }

  @Override
  public void onScreenFailed() {
    Uri uri = GeneralUtil.cleanUri(getIntent().getData());
    // Needs at least three path segments. For example "a/b/local" reopens the intro shop for the
    // same theme, but only when the theme has a library page.
    if (uri != null && uri.getPathSegments().size() > 2) {
      if (uri.getPathSegments().get(2).toLowerCase().equals("local") && setupTitleSearch()) {
        GeneralUtil.startActivityWithTransition(this,
            GeneralUtil.createIntroShopIntent(this, navigator.getThemeName(), true),
            findViewById(R.id.textTitle));
      }
    }
  }

  @Override
  public SonComplexRow buildVitrinRow(SonComplexScreen screen) {
    // Wraps the whole screen in a single vitrin row titled with the theme name.
    SonComplexRow row = new SonComplexRow();
    SonVitrinRow vitrinRow = new SonVitrinRow();
    vitrinRow.setTitle(navigator.getThemeName());
    vitrinRow.setIdent(getScreenId());
    vitrinRow.setSonComplexScreen(screen);
    row.setVitrinRow(vitrinRow);
    return row;
  }

  @Override
  public void selectLastPage() {
    Uri uri = GeneralUtil.cleanUri(getIntent().getData());
    if (uri != null && uri.getPathSegments().size() > 2)
      switch (uri.getPathSegments().get(2).toLowerCase()) {
      case "vitrin":
        // vitrin pages are counted from the last page backwards
        if (uri.getPathSegments().size() > 3
            && GeneralUtil.isNumeric(uri.getPathSegments().get(3))) {
          // Worked example with 5 pages: segment "1" selects page 3 and "4" selects page 0, while
          // "0" or "5" fails the range check and falls through to the last page.
          int pos = Integer.parseInt(uri.getPathSegments().get(3).toLowerCase());
          if (pos > 0 && pos <= getViewPager().getAdapter().getCount() - 1) {
            getViewPager().setCurrentItem(getViewPager().getAdapter().getCount() - 1 - pos);
            return;
          }
        }
        break;
      case "category":
        // Categories sit at index 1 behind the library page, otherwise at index 0.
        getViewPager().setCurrentItem(setupTitleSearch() ? 1 : 0);
        return;
      case "local":
        // A "local" link on a theme without a library page falls through to the last page.
        if (setupTitleSearch()) {
          getViewPager().setCurrentItem(0);
          return;
        }
        break;
      default:
        break;
      }
    // Every unmatched or out-of-range case ends on the last page.
    canHandleBackInFragment();
  }

  private void canHandleBackInFragment() {
    // With a single page this selects page 0.
    int pos = getViewPager().getAdapter().getCount() - 1;
    getViewPager().setCurrentItem(pos);
  }

  private class ShopPagerAdapter extends FragmentStatePagerAdapter {

    ShopPagerAdapter(FragmentManager supportFragmentManager) {
      super(supportFragmentManager);
    }

    /**
     * Resolves a string resource id through a theme attribute of the given style. The finally
     * block recycles the TypedArray even when getString throws.
     */
    private String styledString(int style, int attr) {
      TypedArray a = getTheme().obtainStyledAttributes(style, new int[]{attr});
      try {
        return getString(a.getResourceId(0, 0));
      } finally {
        a.recycle();
      }
    }

    @Override
    public CharSequence getPageTitle(int pos) {
      // When the count is 1 (a screen with no rows) and the theme has a library, the single page
      // is the library.
      if (getCount() == 1 && setupTitleSearch())
        return styledString(R.style.my_lib, R.attr.my_lib);
      else if (pos == 0) {
        if (setupTitleSearch()) {
          return styledString(R.style.my_lib, R.attr.my_lib);
        } else
          return styledString(R.style.category_title, R.attr.category_title);
      } else if (pos == 1 && setupTitleSearch()) {
        return styledString(R.style.category_title, R.attr.category_title);
      } else {
        // screen rows are shown in reverse order after the fixed pages
        final int sPos = pos - (setupTitleSearch() ? 2 : 1);
        // Example with 3 rows and a library page: position 2 gives sPos 0 and reads row 2, and
        // position 4 reads row 0.
        SonComplexRow row = screen.getRows().get(screen.getRows().size() - sPos - 1);
        // The title comes from the first non-null row kind, checked as vitrin, then account, then
        // category; "none" is used if the row has none of them.
        if (row.getVitrinRow() != null)
          return row.getVitrinRow().getTitle();
        else if (row.getAccountRow() != null)
          return row.getAccountRow().getTitle();
        else if (row.getCategoryRow() != null)
          return row.getCategoryRow().getTitle();
        else
          return "none";
      }
    }

    @Override
    public int getCount() {
      // Example: 3 rows with a library page give 5 pages. A screen with no rows gives 1 page
      // either way, which is the library page or the categories page.
      int size = screen.getRows().size();
      if (size > 0)
        return size + (setupTitleSearch() ? 2 : 1);
      else
        return 1;
    }

    @Override
    public Fragment getItem(final int pos) {
      // These branches mirror getPageTitle so that each title matches its fragment; a change to
      // one needs the same change in the other.
      if (getCount() == 1 && setupTitleSearch())
        return createFragment(pos);
      else if (pos == 0) {
        if (setupTitleSearch())
          return createFragment(pos);
        else
          return CategoriesFragment.newInstance(pos, navigator.getThemeName(), false);
      } else if (pos == 1 && setupTitleSearch()) {
        return CategoriesFragment.newInstance(pos, navigator.getThemeName(), false);
      } else {
        final int sPos = pos - (setupTitleSearch() ? 2 : 1);
        SonComplexRow row = screen.getRows().get(screen.getRows().size() - sPos - 1);
        // A row with no known kind yields a null fragment.
        if (row.getVitrinRow() != null)
          return ShopFragment.newInstance(pos, row.getVitrinRow().getIdent(),
              row.getVitrinRow().getSonComplexScreen(), navigator.getThemeName());
        else if (row.getAccountRow() != null)
          return AccountListFragment.newInstance(pos, row.getAccountRow().getTitle(),
              row.getAccountRow().getSort());
        else if (row.getCategoryRow() != null)
          return ListFragment.newInstance(pos, row.getCategoryRow().getType(),
              row.getCategoryRow().getTitle(), row.getCategoryRow().getCatId(),
              row.getCategoryRow().getPvideo(), row.getCategoryRow().getFilterMask(),
              row.getCategoryRow().getSort(), row.getCategoryRow().getFilterPayment(),
              row.getCategoryRow().getFilterNationality(), row.getCategoryRow().getBoundary());
        else
          return null;
      }
    }
  }

  @Override
  public PagerAdapter createPagerAdapter() {
    // FragmentStatePagerAdapter keeps only nearby page fragments alive and saves the state of
    // those it drops.
    return new ShopPagerAdapter(getSupportFragmentManager());
  }
}
