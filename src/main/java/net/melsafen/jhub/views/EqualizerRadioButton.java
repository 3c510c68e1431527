/*
 * Radio button that carries an integer id, read from an XML attribute named "ident" or set in
 * code.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

public class EqualizerRadioButton extends AppCompatRadioButton {
    /**
     * Stays 0 when set neither in XML nor in code.
     */
    private int ident;

    public EqualizerRadioButton(Context context) {
        super(context);
    }

    public EqualizerRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readIdent(attrs);
    }

    public EqualizerRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readIdent(attrs);
    }

    private void readIdent(AttributeSet attrs) {
        // Matches on the attribute name alone. A non-numeric value makes Integer.parseInt throw
        // during construction, and if the name appears twice the last value wins.
        for (int i = 0, limit = attrs.getAttributeCount(); i < limit; i++)
            if ("ident".equals(attrs.getAttributeName(i)))
                setIdent(Integer.parseInt(attrs.getAttributeValue(i)));
    }

    public int getIdent() {
        return ident;
    }

    public void setIdent(int ident) {
        this.ident = ident;
    }
}
