/*
 * Extends the comment holder to show a review's details: up to six rated questions, then lists of
 * cons and pros. On each bind it clears all three containers and inflates new rows. A recycled
 * holder therefore never piles rows from earlier reviews onto the new one. Question rows appear
 * only for template questions that are non-null. Con and pro rows skip empty strings.
 */
package net.melsafen.jhub.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.views.NumberProgressBar;

public class ReviewDetailsHolder extends WallCommentViewHolder {
    private LayoutInflater inflater;
    private LinearLayout summaryLayout;
    private LinearLayout consLayout;
    private LinearLayout prosLayout;

    public ReviewDetailsHolder(View itemView, RootCommentViewHolder.CommentListener l, LayoutInflater inflater) {
        super(itemView, l);
        this.inflater = inflater;
        summaryLayout = (LinearLayout) itemView.findViewById(R.id.lineSummary);
        consLayout = (LinearLayout) itemView.findViewById(R.id.cons);
        prosLayout = (LinearLayout) itemView.findViewById(R.id.pros);
    }

    /**
     * Adds one question row with a bar on a 0 to 100 scale and the mark shown as a number.
     */
    private void addRateRow(String question, Integer mark) {
        // attachToRoot is false, so the row gets summaryLayout's layout params and addView below
        // attaches it.
        View view = inflater.inflate(R.layout.row_review_rate_wrap, summaryLayout, false);
        NumberProgressBar progress = (NumberProgressBar) view.findViewById(R.id.reviewProgress);
        progress.setMax(100);
        String val;
        if(mark!=null) {
            // The mark is scaled by ten: a mark of 7 fills 70 of 100, and 10 fills the bar.
            progress.setProgress(mark * 10);
            // Locale.US yields ASCII digits, which toPersianDigits then converts for display.
            val = String.format(Locale.US, "%d", mark);
        }
        else {
            // A null mark shows an empty bar and the digit zero instead of leaving the row blank.
            progress.setProgress(0);
            val = "0";
        }
        progress.setStaticText(DeviceUtils.toPersianDigits(val));
        ((TextView)view.findViewById(R.id.reviewQuestion)).setText(question);
        summaryLayout.addView(view);
    }

    /**
     * Inflates one row per non-empty con, in list order.
     */
    private void addConsRows(List<String> cons) {
        for (String s: cons) {
            if(s.isEmpty())
                continue;
            View view = inflater.inflate(R.layout.row_review_cons_wrap, consLayout, false);
            ((TextView)view.findViewById(R.id.consText)).setText(s);
            consLayout.addView(view);
        }
    }

    /**
     * Same as addConsRows, but with the pros layout and text view.
     */
    private void addProsRows(List<String> pros) {
        for (String s: pros) {
            if(s.isEmpty())
                continue;
            View view = inflater.inflate(R.layout.row_review_pros_wrap, prosLayout, false);
            ((TextView)view.findViewById(R.id.prosText)).setText(s);
            prosLayout.addView(view);
        }
    }

    /**
     * getTemplate must be non-null, since it is read without a check. A question present with no
     * matching mark still gets a zero row.
     */
    public void bind(SonReview review, int position) {
        super.bind(review, position);
        // Cleared before adding so that rebinding a recycled holder replaces rows rather than
        // adding to them.
        summaryLayout.removeAllViews();
        if(review.getTemplate().getQuestion1()!=null)
            addRateRow(review.getTemplate().getQuestion1(), review.getMark1());
        if(review.getTemplate().getQuestion2()!=null)
            addRateRow(review.getTemplate().getQuestion2(), review.getMark2());
        if(review.getTemplate().getQuestion3()!=null)
            addRateRow(review.getTemplate().getQuestion3(), review.getMark3());
        if(review.getTemplate().getQuestion4()!=null)
            addRateRow(review.getTemplate().getQuestion4(), review.getMark4());
        if(review.getTemplate().getQuestion5()!=null)
            addRateRow(review.getTemplate().getQuestion5(), review.getMark5());
        if(review.getTemplate().getQuestion6()!=null)
            addRateRow(review.getTemplate().getQuestion6(), review.getMark6());

        consLayout.removeAllViews();
        // A null list leaves the section empty after the clear above.
        if(review.getCons()!=null)
            addConsRows(review.getCons());
        prosLayout.removeAllViews();
        if(review.getPros()!=null)
            addProsRows(review.getPros());
    }

}
