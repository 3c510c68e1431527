/*
 * Applies per-theme styling and wires the shared navigation buttons for an activity. applyTheme
 * reads the PARAM_THEME extra, defaults to "GLOBAL", makes the status bar translucent and sets the
 * matching style. getThemeName returns null until applyTheme has run. setTheme affects only views
 * inflated after it, so applyTheme belongs before the content view is set. The static
 * getCategoryTitle maps a content type to a display string.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import net.melsafen.jhub.R;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.util.GeneralUtil;

public class ThemedActivityHelper {

  private Activity activity;
  private String themeName;

  public ThemedActivityHelper(Activity activity) {
    this.activity = activity;
  }

  /**
   * Types are checked in order and the first match wins; unknown types fall back to
   * R.string.content.
   */
  public static String getCategoryTitle(Context context, String type) {
    int resId = R.string.content;
    if (type.equals("APP")) {
      resId = R.string.application;
    } else if (type.equals("GAME")) {
      resId = R.string.game;
    } else if (type.equals("MUSIC")) {
      resId = R.string.album;
    } else if (type.equals("ABOOK")) {
      resId = R.string.audio_book;
    } else if (ContentCatalog.isTextBookType(type)) {
      resId = R.string.book_single;
    } else if (type.equals("MAGAZINE")) {
      resId = R.string.magazine;
    } else if (type.equals("MOVIE")) {
      resId = R.string.movie;
    } else if (type.equals("CLIP")) {
      resId = R.string.clip;
    } else if (type.equals("BASKET")) {
      resId = R.string.basket;
    } else if (type.equals("AUTHOR")) {
      resId = R.string.author;
    }
    return context.getString(resId);
  }

  public static void setTranslucentStatus(Activity activity) {
    // FLAG_TRANSLUCENT_STATUS exists from KitKat on, so older versions are left unchanged.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
      activity.getWindow()
          .setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
  }

  public String getThemeName() {
    return themeName;
  }

  public void openHome() {
    Intent intent = GeneralUtil.getDashboardIntent();
    // setFlags replaces any flags already on the dashboard intent. With CLEAR_TOP and SINGLE_TOP,
    // a running dashboard is brought forward, the activities above it are finished, and the
    // existing instance receives the intent.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    activity.startActivity(intent);
  }

  public void bindButtons() {
    View home = activity.findViewById(R.id.btnBack);
    View openDrawerButton = activity.findViewById(R.id.btnUser);
    if (home != null) {
      home.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The soft keyboard is hidden before the activity finishes.
          activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
          activity.finish();
        }
      });
    }
    if (openDrawerButton != null) {
      openDrawerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Only a DrawerBaseActivity can toggle the drawer; for any other activity the cast fails
          // and the click does nothing.
          try {
            ((DrawerBaseActivity) activity).toggleDrawer();
          } catch (ClassCastException e) {

          }
        }
      });
    }
  }

  public void applyTheme() {
    themeName = activity.getIntent().getStringExtra("PARAM_THEME");
    ThemedActivityHelper.setTranslucentStatus(activity);
    if (themeName == null)
      themeName = "GLOBAL";
    // Only the first matching name applies, and an unknown name leaves the activity's current
    // theme in place.
    if (themeName.equals("APP"))
      activity.setTheme(R.style.app);
    else if (themeName.equals("MUSIC"))
      activity.setTheme(R.style.jmedia);
    else if (ContentCatalog.isTextBookType(themeName))
      activity.setTheme(R.style.book);
    else if (themeName.equals("MAGAZINE"))
      activity.setTheme(R.style.magazine);
    else if (themeName.equals("GAME"))
      activity.setTheme(R.style.game);
    else if (themeName.equals("GLOBAL"))
      activity.setTheme(R.style.global);
    else if (themeName.equals("MOVIE"))
      activity.setTheme(R.style.movie);
    else if (themeName.equals("CLIP"))
      activity.setTheme(R.style.clip);
    else if (themeName.equals("ABOOK"))
      activity.setTheme(R.style.audiobook);
    else if (themeName.equals("BASKET"))
      activity.setTheme(R.style.basket);
    else if (themeName.equals("AUTHOR"))
      activity.setTheme(R.style.author);
    else if (themeName.equals("POST"))
      activity.setTheme(R.style.post);
  }


}
