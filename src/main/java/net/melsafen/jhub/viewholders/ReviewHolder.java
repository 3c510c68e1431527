/*
 * Extends a comment row with a review's ratings and its pros and cons. bind lets
 * RootCommentViewHolder fill the comment part, then clears and refills three containers: one
 * rating bar for each of the six template questions that is non-null, then the cons rows and the
 * pros rows. Clearing first matters because holders are recycled and addView only appends.
 */
package net.melsafen.jhub.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.views.NumberProgressBar;
import app.util.DeviceUtils;

public class ReviewHolder extends RootCommentViewHolder {

    private LayoutInflater inflater;
    private LinearLayout summaryLayout;
    private LinearLayout consLayout;
    private LinearLayout prosLayout;

    public ReviewHolder(View view, CommentListener listener, LayoutInflater inflater) {
        super(view, listener);
        this.inflater = inflater;

        summaryLayout = view.findViewById(R.id.lineSummary);
        consLayout = view.findViewById(R.id.cons);
        prosLayout = view.findViewById(R.id.pros);
    }

    private void addRateRow(String question, Integer mark) {

        // Inflating against the container with attachToRoot false gives the row the container's
        // layout params; addView below attaches it.
        View rowHolder = inflater.inflate(R.layout.row_review_rate_wrap, summaryLayout, false);

        NumberProgressBar rowMark = rowHolder.findViewById(R.id.reviewProgress);
        rowMark.setMax(100);

        String txtMark;

        if (mark != null) {
            // Marks are scaled by ten onto the 0 to 100 bar: a mark of 7 gives progress 70 and the
            // label "7" in Persian digits.
            rowMark.setProgress(mark * 10);
            // Locale.US keeps the formatted digits ASCII, whatever the device locale, before they
            // reach toPersianDigits.
            txtMark = String.format(Locale.US, "%d", mark);
        } else {
            rowMark.setProgress(0);
            // A missing mark shows as an empty bar labelled 0.
            txtMark = "0";
        }
        rowMark.setStaticText(DeviceUtils.toPersianDigits(txtMark));

        ((TextView) rowHolder.findViewById(R.id.reviewQuestion)).setText(question);

        summaryLayout.addView(rowHolder);
    }

    private void addCons (List<String> cons) {
        for (String con : cons) {
            // Empty strings are skipped. A null element would throw on isEmpty, so the lists must
            // hold no nulls.
            if (con.isEmpty()) {
                continue;
            }

            View rowHolder = inflater.inflate(R.layout.row_review_cons_wrap, consLayout, false);

            ((TextView) rowHolder.findViewById(R.id.consText)).setText(con);
            consLayout.addView(rowHolder);
        }
    }

    private void addPros (List<String> pros) {
        for (String pro : pros) {
            if (pro.isEmpty()) {
                continue;
            }

            View rowHolder = inflater.inflate(R.layout.row_review_pros_wrap, prosLayout, false);

            ((TextView) rowHolder.findViewById(R.id.prosText)).setText(pro);
            prosLayout.addView(rowHolder);
        }
    }

    public void bind(SonReview sonReview, int commentType, String name) {
        super.bind(sonReview, commentType, name);

        // Rate questions
        summaryLayout.removeAllViews();

        // A question is shown only when the template defines it, and its mark may still be null.
        // getTemplate must be non-null.
        if (sonReview.getTemplate().getQuestion1() != null) {
            addRateRow(sonReview.getTemplate().getQuestion1(),
                    sonReview.getMark1());
        }

        if (sonReview.getTemplate().getQuestion2() != null) {
            addRateRow(sonReview.getTemplate().getQuestion2(),
                    sonReview.getMark2());
        }

        if (sonReview.getTemplate().getQuestion3() != null) {
            addRateRow(sonReview.getTemplate().getQuestion3(),
                    sonReview.getMark3());
        }

        if (sonReview.getTemplate().getQuestion4() != null) {
            addRateRow(sonReview.getTemplate().getQuestion4(),
                    sonReview.getMark4());
        }

        if (sonReview.getTemplate().getQuestion5() != null) {
            addRateRow(sonReview.getTemplate().getQuestion5(),
                    sonReview.getMark5());
        }

        if (sonReview.getTemplate().getQuestion6() != null) {
            addRateRow(sonReview.getTemplate().getQuestion6(),
                    sonReview.getMark6());
        }

        // pros and cons
        consLayout.removeAllViews();
        // A null cons or pros list just leaves its container empty after the clearing above.
        if (sonReview.getCons() != null)
            addCons(sonReview.getCons());

        prosLayout.removeAllViews();
        if (sonReview.getPros() != null)
            addPros(sonReview.getPros());
    }
}
