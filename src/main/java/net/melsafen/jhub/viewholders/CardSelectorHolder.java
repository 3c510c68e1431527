/*
 * Turns a tap on the card selector into a request for more suggestions from the account listener.
 * The equality check means only cardView, the view this listener was attached to, triggers the
 * callback.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.R;

public class CardSelectorHolder extends BaseHolder implements View.OnClickListener {

    protected View cardView;
    protected UserFollowViewHolder.AccountListener listener6;

    public CardSelectorHolder(View rootView, UserFollowViewHolder.AccountListener l) {
        super(rootView);
        listener6 = l;
        cardView = rootView.findViewById(R.id.cardSelector);
        cardView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(cardView))
            listener6.onMoreSuggestions();
    }
}
