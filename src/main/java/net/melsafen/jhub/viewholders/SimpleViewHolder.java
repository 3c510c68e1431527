/*
 * A row holder that binds no data and adds nothing to BaseHolder.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

public class SimpleViewHolder extends BaseHolder {

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }

}
