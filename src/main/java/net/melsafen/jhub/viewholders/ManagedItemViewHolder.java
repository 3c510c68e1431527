/*
 * Shows one of the user's managed items on a clip card, with a state label and an optional more
 * menu for deleting it. Deletion goes from the more button to a popup menu, then MoreMenuListener,
 * confirmDelete and a confirmation dialog. That dialog's callback hands the stored item to the
 * DeleteListener supplied by the owner. item2 keeps the bound item for these callbacks and for
 * clicks. Unless a listener takes the click, only active items are opened.
 */
package net.melsafen.jhub.viewholders;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

import app.reader.settings.AppUtils;

public class ManagedItemViewHolder extends ClipCardViewHolder implements View.OnClickListener {

    private TextView stateText;
    private View selector;

    protected View moreButton;

    /**
     * Set in bindItem and read by the dialog callback and onClick, so both need a prior bind.
     */
    private SonItem item2;
    private DeleteListener deleteListener;

    public ManagedItemViewHolder(View itemView, DeleteListener deleteListener) {
        super(itemView);

        this.deleteListener = deleteListener;

        selector = rootView.findViewById(R.id.cardSelector);
        selector.setOnClickListener(this);

        StoreThumbView preView = rootView.findViewById(R.id.loaderPreView);
        stateText = rootView.findViewById(R.id.thumbState);

        moreButton = rootView.findViewById(R.id.btn_row_more);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows menu_unfollow anchored at the tapped button and sends choices to
                // MoreMenuListener.
                GeneralUtil.showPopupMenu(context, v, R.menu.menu_unfollow, new MoreMenuListener());
            }
        });
    }

    protected void confirmDelete() {
        DialogPal.showAlert(context,
                AppUtils.getString(R.string.delete),
                AppUtils.getString(R.string.ask_delete_clip),
                AppUtils.getString(R.string.yes),
                AppUtils.getString(R.string.no),
                new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // DialogPal decides when this dismiss callback runs. Whenever it does, the
                        // item from the latest bind is passed on.
                        deleteListener.onDeleteRequested(item2);
                    }
                },
                null);

    }

    @Override
    public void bindItem(SonItem item, String type) {
        // The superclass bind runs first, so the card content is set before the state label and
        // more button are adjusted.
        super.bindItem(item, type);

        this.item2 = item;

        if (item.getState() != null)
            switch (item.getState()) {
                case STATE_SUBMISSION:
                    stateText.setText(R.string.state_submission);
                    moreButton.setVisibility(View.VISIBLE);
                    break;
                case STATE_CONVERT:
                    stateText.setText(R.string.state_convert);
                    moreButton.setVisibility(View.GONE);
                    break;
                case STATE_CONTENT:
                    stateText.setText(R.string.state_content);
                    moreButton.setVisibility(View.VISIBLE);
                    break;
                case STATE_ACTIVE:
                    stateText.setText(R.string.state_active);
                    moreButton.setVisibility(View.GONE);
                    break;
                case STATE_TERMINATED:
                    stateText.setText(R.string.state_terminated);
                    moreButton.setVisibility(View.GONE);
                    break;
                case STATE_EXPIRED:
                    stateText.setText(R.string.state_expired);
                    moreButton.setVisibility(View.GONE);
                    break;
                case STATE_REJECTED:
                    stateText.setText(R.string.state_rejected);
                    moreButton.setVisibility(View.VISIBLE);
                    break;
                case STATE_GONE:
                    stateText.setText(R.string.state_gone);
                    break;
            }
        else
            stateText.setText("غیرفعال");
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(item2);
            return;
        }

        // The intent is built first, but it is only started once the state check below passes.
        Intent intent = GeneralUtil.createContentIntent(context,
                getContentType(),
                item2.getUuid(),
                null,
                item2.getPackageName(),
                item2.getBanned(),
                item2.getTcCount(),
                item2.getVideo(),
                item2.getTitle(),
                item2.getVersionCode(),
                null,
                null);

        // only active items can be opened
        if (item2.getState() == null || !item2.getState().equals(SonItem.State.STATE_ACTIVE))
            return;

        GeneralUtil.startActivityWithTransition(context, intent, v);
    }

    protected class MoreMenuListener implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.item_unFollow) {
                confirmDelete();
            }

            // Returns false for every item, reporting the click as unhandled even when the delete
            // prompt was opened.
            return false;
        }
    }

    /**
     * Receives the item once the delete dialog's callback fires; removing it is up to the
     * implementer.
     */
    public interface DeleteListener {
        public void onDeleteRequested(SonItem item);
    }

}
