/*
 * Shows a book to the reader. onCreate takes the Content from the intent, loads the reading
 * settings and builds a BookView over a BookProxy, opening it at the chapter stored in the last
 * saved state. The toolbar buttons lead to preferences, to naming a bookmark and to the contents
 * and bookmark screen, whose result jumps to a chapter or a bookmark. A preference change only
 * records flags in ReadingSettings, and onResume applies them to the view when any are set. A
 * configuration change saves the position and rebuilds the whole view through openBook, while
 * onPause saves reading progress.
 */
package net.melsafen.jhub.jbook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.log.LoggerFactory;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.BaseActivity;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import net.melsafen.jhub.listeners.ActionCallback;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.util.BookProxy;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.ReadingSettings;
import net.melsafen.jhub.views.BookView;
import net.melsafen.jhub.views.BookmarkDialog;
import net.melsafen.jhub.views.ToastUtils;
import net.melsafen.ui.ThemedDialog;

public class ReaderActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ActionCallback {

    static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger(
            "ReaderActivity");

    private ReadingSettings settings;
    private Content content;

    /**
     * Replaced each time openBook succeeds; the other handlers use it directly.
     */
    private BookView readerView;
    /**
     * True only after a BookView was built and its first chapter loaded, so a configuration change
     * rebuilds only a book that actually opened.
     */
    private boolean readerReady;

    private void openBook() {
        // Cleared first so that a failed build below leaves the activity marked not ready.
        readerReady = false;

        // Reloads the preferences on every call, so a rebuild after a configuration change picks
        // up current values.
        settings.loadSettings();

        try {
            readerView = new BookView(this, settings, new BookProxy(content));

        } catch (Throwable e) {
            log.error("error reading file", e);
            DialogPal.showAlert(this, getString(R.string.error),
                    getString(R.string.error_loading_file),
                    new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
            return;
        }

        Bookmark lastState = BookContentService.getInstance().getLastState(content.getId());
        // Without a saved state the book opens at chapter 0.
        int lastChapter = lastState != null ? lastState.getChapter() : 0;

        readerView.loadChapter(lastChapter);

        readerReady = true;

        LinearLayout layout = (LinearLayout) findViewById(R.id.reader_linear);
        // Old views are removed first, so a rebuild replaces the earlier BookView instead of
        // stacking beside it.
        layout.removeAllViews();
        layout.addView(readerView);
    }

    @Override
    public void onAction() {
        // Posts the toast through runOnUiThread, so a caller on any thread can report a parse
        // failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.makeText(ReaderActivity.this,
                        getString(R.string.unable_to_parse),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    public void bindButtons() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(),
                        ReaderPreferenceActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnAddBookmark).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BookmarkDialog bookmarkDialog = new BookmarkDialog(ReaderActivity.this);
                        bookmarkDialog.setListener(new BookmarkDialog.BookmarkSaveListener() {
                            @Override
                            public void onTitleEntered(String title) {
                                // The bookmark records the current chapter index, its title and
                                // the renderer's page numbers, all read at the moment the title is
                                // entered.
                                BookContentService.getInstance().addNamedBookmark(title, content.getId(),
                                        readerView.bookFile.getChapterIndex(),
                                        readerView.bookFile.getChapterTitle(),
                                        readerView.renderer.getPageNumbers());
                            }
                        });
                        bookmarkDialog.show();
                    }
                });

        findViewById(R.id.btnTocAndBookmark).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getBaseContext(),
                                BookTocSlidingTabsActivity.class);
                        intent.putExtra("content", content);
                        // Request code 2 is not checked in onActivityResult, which handles every
                        // OK result the same way.
                        startActivityForResult(intent, 2);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result carries either a chapter index or, without that extra, a serialized
        // Bookmark to jump to; progress dialog 0 is raised before the jump.
        if (resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("chapter")) {
                readerView.loadChapter(data.getExtras().getInt("chapter"));
            } else {
                showDialog(0);
                Bookmark bookmark = (Bookmark) data.getExtras().getSerializable("bookmark");
                readerView.gotoBookmark(bookmark);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        // Only a book that opened is rebuilt; the flag is cleared here and openBook sets it again
        // when it succeeds.
        if (readerReady) {
            readerReady = false;
            if (readerView != null && readerView.renderer != null) {
                // The position is persisted before the old view is discarded by openBook.
                readerView.persistPosition();
            }
            openBook();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the translucent status bar are set before super.onCreate so that they
        // apply when the window is created.
        setTheme(R.style.book);
        ThemedActivityHelper.setTranslucentStatus(this);
        super.onCreate(savedInstanceState);

        content = (Content) getIntent().getSerializableExtra("content");

        setContentView(R.layout.reader);
        ((TextView) findViewById(R.id.textTitle)).setText(content.getName());

        // Registered here and unregistered in onDestroy, so flags are recorded even while the
        // preference screen is in front.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        settings = new ReadingSettings(this);
        // openBook needs the settings and the reader layout, so it follows setContentView and the
        // creation of ReadingSettings; the buttons are bound after it.
        openBook();
        bindButtons();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Only id 0 is built, the non-cancelable progress dialog shown before jumping to a
        // bookmark; any other id gives null.
        switch (id) {
            case 0:
                dialog = new ThemedDialog(this, R.style.dialogpal_theme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.progress_dialog);
                dialog.setCancelable(false);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (readerView != null) {
            readerView.saveProgress();
        }
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A nonzero flag means a watched preference changed, so the view reapplies its settings.
        if (settings.getFlags() != 0)
            readerView.applySettings();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // mark the changed setting so it is applied on resume
        if ("defaultfont".equalsIgnoreCase(key)) {
            // Each watched key adds its own flag value; any other key adds none.
            settings.addFlags(1);
        } else if ("readtheme".equalsIgnoreCase(key)) {
            settings.addFlags(4);
        } else if ("shakecontrol"
                .equalsIgnoreCase(key)) {
            settings.addFlags(8);
        }
    }

}
