/*
 * Builds and shows a drop-down popup of reader settings: text size, line spacing, day or night
 * mode, font and screen brightness. Each control writes its value into a ReaderDefaults option and
 * then calls the listener, onRedraw to re-render and onPersist to save. show inflates and wires
 * the popup only when none exists, dismiss drops it so the next show builds it again, and
 * syncControls copies stored values back into the controls. show and dismiss synchronize on the
 * instance, and the shown flag records which of the two ran last.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.util.Arrays;

import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;
import app.reader.settings.AppUtils;
import app.reader.settings.ReaderDefaults;

public class ReaderSettingsPopup {
    private Context context = null;
    private LayoutInflater inflater = null;
    private PopupWindow popup = null;
    private RadioButton dayModeButton;
    private RadioButton nightModeButton;
    private ImageButton fontButton;
    private AppCompatCheckedTextView autoBrightnessCheck;
    private View autoBrightnessLabel;
    private SeekBar seekBar;
    /**
     * Set by show even when the popup already exists, cleared by dismiss, and returned by
     * isShowing.
     */
    private boolean shown = false;

    public interface SettingsListener {
        void onRedraw();
        void onPersist();
    }

    private SettingsListener listener = null;

    public ReaderSettingsPopup(Context context, LayoutInflater inflater, SettingsListener listener) {
        this.listener = listener;
        this.context = context;
        this.inflater = inflater;
    }

    /**
     * Both bounds are exclusive. Example: if AppUtils.dpToPixels(6) returned 12, a size of 14 with
     * change -2 gives 12, which is rejected; the stored size stays 14 and false tells the caller
     * not to redraw.
     */
    public boolean changeTextSize(int change) {
        int newValue = ReaderDefaults.fontSize.getInt() + change;

        if (newValue > AppUtils.dpToPixels(6) && newValue < AppUtils.dpToPixels(100)) {
            ReaderDefaults.fontSize.setValue(newValue);
            return true;
        }

        return false;
    }

    /**
     * Unlike text size, the lower bound is inclusive, so spacing can reach the value of
     * AppUtils.dpToPixels(0) but never the upper bound.
     */
    public boolean changeLineSpacing(int change) {
        boolean result = false;
        int newValue = ReaderDefaults.lineSpacing.getInt() + change;
        if (newValue >= AppUtils.dpToPixels(0) && newValue < AppUtils.dpToPixels(60)) {
            ReaderDefaults.lineSpacing.setValue(newValue);
            result = true;
        }

        return result;
    }

    /**
     * syncControls checks the stored profile's name against NIGHT and checks the day button for
     * anything else.
     */
    public void applyThemeMode(String mode) {
        ReaderDefaults.colorProfile.setValue(mode);
    }

    /**
     * The reset button follows this with a redraw, a persist and syncControls so the popup shows
     * the restored values.
     */
    public void resetSettings() {
        ReaderDefaults.clearAll();
    }

    /**
     * progress comes from the seek bar, whose range show sets to 0 through 100.
     */
    public void setBrightness(int progress) {
        ReaderDefaults.screenBrightnessLevelOption.setValue(progress);
    }

    /**
     * Drops the popup so the next show builds a fresh view with new listeners.
     */
    public synchronized void dismiss() {
        shown = false;
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * fontNames and fontKeys are parallel by index: the font dialog lists fontNames, and the
     * chosen position picks the fontKeys entry that gets stored.
     */
    String[] fontNames = new String[]{"\u0633\u06cc\u0633\u062a\u0645", "\u0646\u0633\u062e", "\u0632\u0631",
            "\u06a9\u0648\u062f\u06a9", "\u062f\u0639\u0648\u062a", "\u062a\u0628\u0633\u0645"};

    String[] fontKeys = new String[]{"", "DroidNaskh", "BZar", "BKoodkBd", "BDavat", "BTabssom"};

    /**
     * A family not found among fontKeys, null included, maps to position 0.
     */
    private int indexOfFont(String fontName) {
        for (int i = 0; i < fontKeys.length; i++) {
            if (fontKeys[i].equals(fontName)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Needs the views assigned in show. The seek bar is disabled while automatic brightness is on.
     */
    private void syncControls() {
        (ReaderDefaults.getColorProfile().name.equals("NIGHT") ? nightModeButton : dayModeButton).setChecked(true);

        autoBrightnessCheck.setChecked(ReaderDefaults.screenBrightnessAutoOption.getBoolean());
        seekBar.setEnabled(!autoBrightnessCheck.isChecked());
        seekBar.setProgress(ReaderDefaults.screenBrightnessLevelOption.getInt());
    }

    public synchronized void show(View anchor) {
        shown = true;
        // An existing popup is left as it is, so the controls are wired only once per build.
        if (popup != null) {
            return;
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        int width = d.getWidth();
        int height = d.getHeight();

        boolean landscape = width > height;

        View customView = inflater.inflate(R.layout.epub_book_settings_dropdown, null);

        // Full width on a phone in portrait; on a tablet or in landscape the popup wraps its
        // content. The final false makes it not focusable.
        popup = new PopupWindow(customView,
                !GeneralUtil.isTabletScreen(context) && !landscape ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setAnimationStyle(R.style.Animation_DropDownDown);

        // Measuring with no constraints gives the content's natural width before layout, so the x
        // offset lines the popup's right edge up with the anchor's. Example: a 100-pixel anchor
        // and a 300-pixel popup give an offset of -200.
        customView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        popup.showAsDropDown(anchor, anchor.getWidth() - customView.getMeasuredWidth(), 0);

        customView.findViewById(R.id.btnIncTextSize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text size moves in steps of 2 and line spacing in steps of 1; the text is
                // redrawn only when the change was accepted.
                if (changeTextSize(2)) {
                    listener.onRedraw();
                }
            }
        });
        customView.findViewById(R.id.btnDecTextSize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeTextSize(-2)) {
                    listener.onRedraw();
                }
            }
        });

        customView.findViewById(R.id.btnIncLineSpacing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeLineSpacing(1)) {
                    listener.onRedraw();
                }
            }
        });
        customView.findViewById(R.id.btnDecLineSpacing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeLineSpacing(-1)) {
                    listener.onRedraw();
                }
            }
        });

        customView.findViewById(R.id.btnResetSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSettings();
                listener.onRedraw();
                listener.onPersist();
                syncControls();
            }
        });

        dayModeButton = (RadioButton) customView.findViewById(R.id.btnDayMode);
        nightModeButton = (RadioButton) customView.findViewById(R.id.btnNightMode);
        fontButton = (ImageButton) customView.findViewById(R.id.btnFont);
        seekBar = (SeekBar) customView.findViewById(R.id.goto_seek);
        autoBrightnessLabel = customView.findViewById(R.id.textAutoBrightnessLabel);
        autoBrightnessCheck = (AppCompatCheckedTextView) customView.findViewById(R.id.checkAutoBrightness);

        // The label, not the check view, toggles automatic brightness; it persists the choice but
        // does not request a redraw.
        autoBrightnessLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoBrightnessCheck.setChecked(!autoBrightnessCheck.isChecked());
                seekBar.setEnabled(!autoBrightnessCheck.isChecked());

                ReaderDefaults.screenBrightnessAutoOption.setValue(autoBrightnessCheck.isChecked());

                listener.onPersist();
                syncControls();
            }
        });

        autoBrightnessCheck.setChecked(ReaderDefaults.screenBrightnessAutoOption.getBoolean());

        fontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preselects the stored font; the dialog closes on the first tap, and the pick is
                // stored and redrawn but not persisted here.
                new ChoiceDialog(context, context.getString(R.string.font),
                        Arrays.asList(fontNames), Arrays.asList(indexOfFont(ReaderDefaults.fontFamily.getValue())), true,
                        new ChoiceDialog.OnItemChosenListener() {
                            @Override
                            public void onItemChosen(int i, String value) {
                                ReaderDefaults.fontFamily.setValue(fontKeys[i]);
                                listener.onRedraw();
                            }
                        }).show();
            }
        });

        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {

                // Only user drags are stored, so setProgress in syncControls neither writes back
                // nor persists.
                if (fromUser) {
                    setBrightness(progress);
                    listener.onPersist();
                }
            }
        });

        // Runs before the radio listeners are attached, so checking the current mode here does not
        // call applyThemeMode or redraw.
        syncControls();

        dayModeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Acts only when this button becomes checked.
                if (isChecked) {
                    applyThemeMode("DAY");
                    listener.onRedraw();
                }
            }
        });

        nightModeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    applyThemeMode("NIGHT");
                    listener.onRedraw();
                }
            }
        });
    }

    public boolean isShowing() {
        return shown;
    }
}
