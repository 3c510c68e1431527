/*
 * Opens the user search tabs screen when the whole row is tapped. The holder binds no data.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;

import net.melsafen.jhub.jstore.activity.SearchUserSlidingTabsActivity;

public class SearchUserHolder extends BaseHolder implements View.OnClickListener {
    public SearchUserHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        context.startActivity(new Intent(context, SearchUserSlidingTabsActivity.class));
    }
}
