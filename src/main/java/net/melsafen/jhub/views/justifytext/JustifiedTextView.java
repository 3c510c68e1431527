/*
 * Text view that applies the app typeface, bold when the XML textStyle attribute reads "0x1",
 * keeps links clickable with a LinkMovementMethod, and passes itself to Justifier.justify with
 * three 512-slot buffers allocated once. Justification runs after a text change once a layout
 * exists, and during measuring only when the paint settings differ from the last justified pass
 * and the width is positive and new. A measuring flag stops onMeasure from starting another pass
 * while justify runs.
 */
package net.melsafen.jhub.views.justifytext;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.JHubApp;

public class JustifiedTextView extends AppCompatTextView implements Justifier.Justifiable {
        private boolean measuring = false;
        /**
         * Allocated once and passed to every Justifier.justify call instead of new arrays per
         * pass.
         */
        private int[] wordStarts = new int[512];
        private int[] wordEnds = new int[512];
        private Justifier.SpanInfo[] spans = new Justifier.SpanInfo[512];
        /**
         * Settings of the last pass that justified; they start null or zero, so the first
         * measurement with a positive width qualifies.
         */
        private Typeface lastTypeface = null;
        private float lastTextSize = 0;
        private float lastScaleX = 0;
        private boolean lastFakeBold = false;
        private int lastWidth = 0;
        private String textStyle;

        /**
         * This constructor sets the movement method unconditionally and an empty style, so it
         * always gets the regular typeface.
         */
        public JustifiedTextView(Context context) {
            super(context);
            super.setMovementMethod(new LinkMovementMethod());
            this.textStyle = "";
            applyTypeface();
        }

        public JustifiedTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Keeps any movement method set during inflation and adds link handling only when none
            // exists.
            if (this.getMovementMethod() == null)
                super.setMovementMethod(new LinkMovementMethod());
            readAttributes(attrs);

            applyTypeface();
        }

        public JustifiedTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            if (this.getMovementMethod() == null)
                super.setMovementMethod(new LinkMovementMethod());
            readAttributes(attrs);
            applyTypeface();
        }

        private void readAttributes(AttributeSet attrs) {
            this.textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
        }

        private void applyTypeface() {
            // Any other or absent textStyle value gives the plain app typeface.
            if (this.textStyle != null && this.textStyle.equals("0x1"))
                setTypeface(JHubApp.me.getTypeface(), Typeface.BOLD);
            else
                setTypeface(JHubApp.me.getTypeface());
        }

        @Override
        public float getMaxProportion() {
            return 10.0f;
        }

        @Override
        public TextView getTextView() {
            return this;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Set only around the justify call below, so a measure reached from inside it stops
            // after the normal measurement.
            if (measuring)
                return;
            Typeface currentTypeface = this.getTypeface();
            float currentTextSize = this.getTextSize();
            float currentScaleX = this.getTextScaleX();
            boolean currentFakeBold = this.getPaint().isFakeBoldText();
            if (lastTypeface != currentTypeface || lastTextSize != currentTextSize || lastScaleX != currentScaleX || lastFakeBold != currentFakeBold) {
                int currentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                // A changed paint with zero width or the same width returns without recording the
                // new settings: a first pass at width 1080 justifies and stores 1080, and a later
                // text size change still at 1080 is skipped.
                if (currentWidth <= 0 || currentWidth == lastWidth)
                    return;
                lastTypeface = currentTypeface;
                lastTextSize = currentTextSize;
                lastScaleX = currentScaleX;
                lastFakeBold = currentFakeBold;
                lastWidth = currentWidth;
                measuring = true;
                try {
                    Justifier.justify(this, wordStarts, wordEnds, spans);
                } finally {
                    measuring = false;
                }
            }
        }

        @Override
        protected void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            super.onTextChanged(charSequence, start, before, count);
            // getLayout is null before the first layout, so text set during construction waits for
            // onMeasure to justify it.
            if (this.getLayout() != null)
                Justifier.justify(this, wordStarts, wordEnds, spans);
        }
    }
