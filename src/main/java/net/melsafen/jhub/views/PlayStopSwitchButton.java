/*
 * An image button that works as a checkable play/pause switch: checked shows the pause icon and
 * unchecked the play icon. A disabled button shows a separate disabled play icon whatever its
 * checked state. setChecked, toggle and setEnabled all go through updateIcon, so the image follows
 * both flags after any change.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.Checkable;

import net.melsafen.jhub.R;

public class PlayStopSwitchButton extends AppCompatImageView implements Checkable {

    public PlayStopSwitchButton(Context context) {
        super(context);

    }

    public PlayStopSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayStopSwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateIcon(boolean enabled,boolean isChecked) {

        Drawable icon;
        if(enabled)
            if(isChecked)
                icon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_pause_jm);
            else
                icon = AppCompatResources.getDrawable(getContext(),R.drawable.ic_play_arrow_jm);
        else {
            icon = AppCompatResources.getDrawable(getContext(), R.drawable.ic_play_arrow_de);
        }


        setImageDrawable(icon);

    }

    /**
     * Starts false; the constructors shown do not call updateIcon, so the icon is first chosen by
     * setChecked or setEnabled.
     */
    boolean checked=false;
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
       this.checked = checked;
        updateIcon(isEnabled(),isChecked());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super runs first, so isEnabled() already returns the new value when the icon is chosen.
        super.setEnabled(enabled);
        updateIcon(isEnabled(),isChecked());
    }

    @Override
    public void toggle() {
       // Goes through setChecked so the icon is refreshed along with the state.
       setChecked(!isChecked());
    }

}
