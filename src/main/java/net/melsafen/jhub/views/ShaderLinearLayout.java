/*
 * A LinearLayout whose background is a left-to-right gradient through six resource colors,
 * stretched across the layout's measured width. The gradient is rebuilt after every layout pass,
 * so its end point follows the current width.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import net.melsafen.jhub.R;

public class ShaderLinearLayout extends LinearLayout {

    public ShaderLinearLayout(Context context) {
        super(context);
    }

    public ShaderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShaderLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds a LinearGradient from x=0 to the measured width along y=0, with the six colors at
     * evenly spaced stops from 0.0 to 1.0. CLAMP repeats the edge colors beyond the ends. The
     * shader is set on a ShapeDrawable's paint, and the drawable is installed with setBackground
     * on API 16 and later, or setBackgroundDrawable below that.
     */
    private void applyGradient() {
        Shader shader = new LinearGradient(0, 0, getMeasuredWidth(), 0, new int[]{
                ContextCompat.getColor(getContext(), R.color.jm_first_color),
                ContextCompat.getColor(getContext(), R.color.jf_first_color),
                ContextCompat.getColor(getContext(), R.color.game_first_color),
                ContextCompat.getColor(getContext(), R.color.jma_first_color),
                ContextCompat.getColor(getContext(), R.color.jb_first_color),
                ContextCompat.getColor(getContext(), R.color.app_first_color)}, new float[]{
                0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f}, Shader.TileMode.CLAMP);
        ShapeDrawable p = new ShapeDrawable();
        p.getPaint().setShader(shader);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setBackground(p);
        else
            setBackgroundDrawable(p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after the superclass has laid out the children, so getMeasuredWidth is current. A
        // new ShapeDrawable and shader are created on every layout pass.
        applyGradient();
    }

}
