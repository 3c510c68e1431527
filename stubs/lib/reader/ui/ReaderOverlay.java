package reader.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in (stubs/lib) for the e-book text engine's overlay panel shown over the page: a popup
 * window at the bottom of the activity holding a text, dismissed after a duration when one is set.
 */
public class ReaderOverlay {
    protected final Activity activity;
    protected final LinearLayout layout;
    protected final TextView textView;
    private PopupWindow window;
    private int duration;
    private int smallTextSize;

    public ReaderOverlay(Activity activity) {
        this.activity = activity;
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        textView = new TextView(activity);
        layout.addView(textView);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setDuration(int millis) {
        duration = millis;
    }

    public void setTextSize(int size) {
        textView.setTextSize(size);
    }

    public void setSmallTextSize(int size) {
        smallTextSize = size;
    }

    public void setTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    public void show() {
        window = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onDismissed();
            }
        });
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        if (duration > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, duration);
        }
    }

    public void dismiss() {
        if (isShowing()) {
            window.dismiss();
        }
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    protected void onDismissed() {
    }
}
