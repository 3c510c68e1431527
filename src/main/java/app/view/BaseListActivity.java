/*
 * Base for list screens configured by the ListScreen annotation on the concrete subclass; every
 * lookup dereferences it directly, so the subclass must carry it. onCreate reads it for layout,
 * title, fullscreen, icon, help and add buttons, grid and selector, then fills the grid from
 * createAdapter. An item click stores the item in selectedItem, and the confirmation dialog (id 1)
 * later hands that same item to onDeleteItem. A failed delete sets deleteFailed and opens dialog
 * 2, and every dialog button unlocks orientation as it dismisses.
 */
package app.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import app.db.model.Entity;
import net.melsafen.ui.ThemedDialog;

public abstract class BaseListActivity extends Activity implements
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    protected AbsListView gridView;
    protected ArrayAdapter<? extends Entity> adapter;
    /**
     * Set on each item click and read by the confirmation's OK handler, so it holds the last item
     * tapped.
     */
    protected Entity selectedItem;
    protected AddClickListener clickListener;
    /**
     * Set when onDeleteItem throws and not cleared in this class, so once true, onPrepareDialog
     * locks orientation for every later confirmation.
     */
    protected boolean deleteFailed;

    protected abstract void onDeleteItem(Entity item);

    protected abstract void onItemSelected(Entity item);

    protected abstract ArrayAdapter<? extends Entity> createAdapter();

    protected abstract Class<? extends Activity> getHelpActivityClass();

    protected abstract void onAddClick();

    protected void onInitExtras(Bundle bundle) {
	// add extra initializations if you wish :)
    }

    /**
     * Builds a new adapter instead of refreshing the old one; runs at the end of onCreate, after a
     * successful delete, and on RESULT_OK for request code 1.
     */
    protected void reloadAdapter() {
	adapter = createAdapter();
	gridView.setAdapter(adapter);
    }

    private Button addButton;

    protected void setupAddButton() {
	// btnAddId may match no view in this layout; the screen then simply has no add button.
	addButton = (Button) findViewById(getClass().getAnnotation(
		ListScreen.class).btnAddId());
	if (addButton != null) {
	    addButton.setText(getString(getClass().getAnnotation(
		    ListScreen.class).btnAddLabelId()));
	    addButton.setOnClickListener(clickListener);
	}
    }

    protected void setupHelpButton() {
	int helpBtnId = getClass().getAnnotation(ListScreen.class).btnHelpId();
	// A btnHelpId of -1 means there is no help button; a helpId of -1 hides the existing button
	// instead of wiring it.
	if (helpBtnId != -1) {
	    View helpButton = findViewById(helpBtnId);
	    final int helpId = getClass().getAnnotation(ListScreen.class)
		    .helpId();
	    if (helpId == -1)
		helpButton.setVisibility(View.GONE);
	    else
		helpButton.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			Intent intent = new Intent(getBaseContext(),
				getHelpActivityClass());
			intent.putExtra("helpId", helpId);
			startActivity(intent);
		    }
		});
	}
    }

    class AddClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
	    if (v.equals(addButton)) {
		onAddClick();
	    }
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Request code 1 is the only one handled, and only RESULT_OK reloads the list.
	if (requestCode == 1
		&& resultCode == RESULT_OK) {
	    reloadAdapter();
	}
    }

    protected void setIcon(int resId) {
	ImageView iconHolder = (ImageView) findViewById(getClass()
		.getAnnotation(ListScreen.class).iconHolderId());
	if (iconHolder != null && resId != -1)
	    iconHolder.setImageResource(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// A titleId of -1 hides the title bar. Otherwise a custom title is requested, and if the
	// window refuses it, the content is set without one; each branch requests its feature before
	// setContentView.
	if (getClass().getAnnotation(ListScreen.class).titleId() == -1) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(getClass().getAnnotation(ListScreen.class)
		    .contentViewId());
	} else {
	    if (requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)) {
		setContentView(getClass().getAnnotation(ListScreen.class)
			.contentViewId());
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
			getClass().getAnnotation(ListScreen.class).titleId());
	    } else {
		setContentView(getClass().getAnnotation(ListScreen.class)
			.contentViewId());
	    }
	}

	// fullscreen defaults to true, so a screen must opt out explicitly.
	if (getClass().getAnnotation(ListScreen.class).fullscreen())
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		    WindowManager.LayoutParams.FLAG_FULLSCREEN);

	// Created before setupAddButton, which attaches it; reversing the two would attach null.
	clickListener = new AddClickListener();

	setIcon(getClass().getAnnotation(ListScreen.class).iconId());

	setupHelpButton();
	setupAddButton();

	gridView = (AbsListView) findViewById(getClass().getAnnotation(
		ListScreen.class).gridId());
	if (getClass().getAnnotation(ListScreen.class).selectorId() != -1)
	    gridView.setSelector(getClass().getAnnotation(ListScreen.class)
		    .selectorId());
	gridView.setOnItemClickListener(this);
	gridView.setOnItemLongClickListener(this);

	// Subclass extras run after the views are wired but before the first adapter load, so they can
	// prepare state that createAdapter needs.
	onInitExtras(savedInstanceState);

	reloadAdapter();
    }

    protected void lockOrientation() {
	// Fixes the requested orientation to the current one; any value other than landscape or
	// portrait leaves the request unchanged.
	switch (getResources().getConfiguration().orientation) {
	case Configuration.ORIENTATION_LANDSCAPE:
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    break;
	case Configuration.ORIENTATION_PORTRAIT:
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    break;
	}
    }

    protected void unlockOrientation() {
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {
	selectedItem = adapter.getItem(position);
	onItemSelected(selectedItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	ThemedDialog themedDialog = null;
	switch (id) {
	// Ids 1, 2 and 3 each build a non-cancelable themed dialog without a title, so only its
	// buttons close it.
	case 1: { // delete confirmation
	    final ThemedDialog dialog = new ThemedDialog(this,
		    getClass().getAnnotation(ListScreen.class)
			    .dialogStyleThemeId());
	    themedDialog = dialog;
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(getClass().getAnnotation(ListScreen.class)
		    .dialogDeleteConfirmId());
	    dialog.setCancelable(false);
	    dialog.findViewById(
		    getClass().getAnnotation(ListScreen.class).btnDialogOkId())
		    .setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // On success, the grid is rebuilt without the deleted item; any exception instead
			    // records the failure and shows dialog 2.
			    try {
				onDeleteItem(selectedItem);
				unlockOrientation();
				dialog.dismiss();
				reloadAdapter();
			    } catch (Exception e) {
				unlockOrientation();
				dialog.dismiss();
				deleteFailed = true;
				showDialog(2);
			    }
			}
		    });
	    dialog.findViewById(
		    getClass().getAnnotation(ListScreen.class)
			    .btnDialogCancelId()).setOnClickListener(
		    new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    unlockOrientation();
			    dialog.dismiss();
			}
		    });
	    break;
	}
	case 2: { // delete failed
	    final ThemedDialog dialog = new ThemedDialog(this,
		    getClass().getAnnotation(ListScreen.class)
			    .dialogStyleThemeId());
	    themedDialog = dialog;
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(getClass().getAnnotation(ListScreen.class)
		    .dialogDeleteFailedId());
	    dialog.setCancelable(false);
	    dialog.findViewById(
		    getClass().getAnnotation(ListScreen.class).btnDialogOkId())
		    .setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    unlockOrientation();
			    dialog.dismiss();
			}
		    });

	    break;
	}

	// Builds the same dialog as id 2, and no code in this class shows it.
	case 3: { // uses the delete-failed layout as well
	    final ThemedDialog dialog = new ThemedDialog(this,
		    getClass().getAnnotation(ListScreen.class)
			    .dialogStyleThemeId());
	    themedDialog = dialog;
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(getClass().getAnnotation(ListScreen.class)
		    .dialogDeleteFailedId());
	    dialog.setCancelable(false);
	    dialog.findViewById(
		    getClass().getAnnotation(ListScreen.class).btnDialogOkId())
		    .setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    unlockOrientation();
			    dialog.dismiss();
			}
		    });

	    break;
	}
	default:
	    return null;
	}
	return themedDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
	// Locks orientation only for the confirmation dialog, and only after a delete has failed once;
	// every button path unlocks it again.
	if (id == 1 && deleteFailed) {
	    lockOrientation();
	}
    }
}
