/*
 * Builds Toasts that use the custom_toast layout with the message in its text view; callers still
 * call show() on the result.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.melsafen.jhub.R;

public class ToastUtils {
    public static Toast makeText(Context context, int resId, int duration) {
        // getText keeps any styling in the string resource.
        return makeText(context, context.getResources().getText(resId), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        TextView textView = (TextView) layout.findViewById(R.id.text);
        textView.setText(text);

        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(layout);

        return toast;
    }
}
