/*
 * Static card whose card area and enter button share one handler that opens DWallActivity.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.activity.DWallActivity;

public class EnterWallViewHolder extends BaseHolder implements View.OnClickListener {

    public EnterWallViewHolder(View itemView) {
        super(itemView);
        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
        itemView.findViewById(R.id.btnEnter).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent goWall = new Intent(context, DWallActivity.class);
        // Every launch passes "GLOBAL" under PARAM_THEME, whichever of the two views was tapped.
        goWall.putExtra("PARAM_THEME", "GLOBAL");
        context.startActivity(goWall);
    }
}
