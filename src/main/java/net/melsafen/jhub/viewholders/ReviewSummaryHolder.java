/*
 * Shows the ratings for a review template. bind clears the summary container and adds one colored
 * progress row for each of the six questions the template defines. Each row maps its mark onto a 0
 * to 100 bar and picks a color band from it, used for both the filled bar and the number.
 */
package net.melsafen.jhub.viewholders;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonReviewSummary;
import net.melsafen.jhub.views.NumberProgressBar;
import app.util.DeviceUtils;

public class ReviewSummaryHolder extends BaseHolder {

    private LinearLayout summaryLayout;
    private LayoutInflater inflater;

    public ReviewSummaryHolder(View itemView, LayoutInflater inflater) {
        super(itemView);

        this.inflater = inflater;

        summaryLayout = rootView.findViewById(R.id.lineSummary);
    }

    private void addQuestionRow(String question, Double mark) {

        View rowHolder = inflater.inflate(R.layout.row_review_summary_wrap, summaryLayout, false);

        NumberProgressBar rowMark = rowHolder.findViewById(R.id.reviewProgress);
        rowMark.setMax(100);

        int markColor;

        if (mark != null) {
            // The cast truncates, so the bar and the label round differently. A mark of 6.57 gives
            // progress 65 but the label "6.6", with the lime band since 6.57 > 6.0.
            rowMark.setProgress((int) (mark * 10));
            rowMark.setStaticText(DeviceUtils.toPersianDigits(String.format(Locale.US, "%.1f", mark)));

            // Bands use strict greater-than, so a mark of exactly 8.0 is lime rather than green,
            // and anything at or below 2.0 is red.
            if (mark > 8.0) {
                rowMark.setReachedBarColor(ContextCompat.getColor(context, R.color.rating_green));
                markColor = ContextCompat.getColor(context, R.color.rating_green);
            } else if (mark > 6.0) {
                rowMark.setReachedBarColor(ContextCompat.getColor(context, R.color.rating_lime));
                markColor = ContextCompat.getColor(context, R.color.rating_lime);
            } else if (mark > 4.0) {
                rowMark.setReachedBarColor(ContextCompat.getColor(context, R.color.rating_yellow));
                markColor = ContextCompat.getColor(context, R.color.rating_yellow);
            } else if (mark > 2.0) {
                rowMark.setReachedBarColor(ContextCompat.getColor(context, R.color.rating_orange));
                markColor = ContextCompat.getColor(context, R.color.rating_orange);
            } else {
                rowMark.setReachedBarColor(ContextCompat.getColor(context, R.color.rating_red));
                markColor = ContextCompat.getColor(context, R.color.rating_red);
            }
        } else {
            // A null mark shows an empty bar, the label 0 and red text. The reached-bar color
            // stays as the layout sets it.
            rowMark.setProgress(0);
            rowMark.setStaticText(DeviceUtils.toPersianDigits("0"));
            markColor = ContextCompat.getColor(context, R.color.rating_red);
        }

        // Set after the branches, so every path, including the null mark, colors the number.
        rowMark.setProgressTextColor(markColor);

        ((TextView) rowHolder.findViewById(R.id.reviewQuestion)).setText(question);

        summaryLayout.addView(rowHolder);
    }

    public void bind(SonReviewSummary reviewSummary) {

        // Clearing first stops a recycled holder from showing the previous summary's rows, since
        // addQuestionRow only appends.
        summaryLayout.removeAllViews();

        // Each question is checked on its own; a null question skips its mark entirely.
        // getTemplate must be non-null.
        if (reviewSummary.getTemplate().getQuestion1() != null) {
            addQuestionRow(reviewSummary.getTemplate().getQuestion1(),
                    reviewSummary.getMark1());
        }

        if (reviewSummary.getTemplate().getQuestion2() != null) {
            addQuestionRow(reviewSummary.getTemplate().getQuestion2(),
                    reviewSummary.getMark2());
        }

        if (reviewSummary.getTemplate().getQuestion3() != null) {
            addQuestionRow(reviewSummary.getTemplate().getQuestion3(),
                    reviewSummary.getMark3());
        }

        if (reviewSummary.getTemplate().getQuestion4() != null) {
            addQuestionRow(reviewSummary.getTemplate().getQuestion4(),
                    reviewSummary.getMark4());
        }

        if (reviewSummary.getTemplate().getQuestion5() != null) {
            addQuestionRow(reviewSummary.getTemplate().getQuestion5(),
                    reviewSummary.getMark5());
        }

        if (reviewSummary.getTemplate().getQuestion6() != null) {
            addQuestionRow(reviewSummary.getTemplate().getQuestion6(),
                    reviewSummary.getMark6());
        }

    }

}
