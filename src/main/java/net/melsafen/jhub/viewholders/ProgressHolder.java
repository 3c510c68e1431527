/*
 * Progress row whose constructor calls setVisibleState(false).
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

public class ProgressHolder extends BaseHolder {

    public ProgressHolder(View itemView) {
        super(itemView);
        setVisibleState(false);
    }

}
