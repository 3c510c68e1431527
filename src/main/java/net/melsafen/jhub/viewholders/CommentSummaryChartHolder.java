/*
 * Shows a rating summary as a pie chart, a rating bar and five count texts. The constructor finds
 * the chart container and the other views. bindSummary adds a PieChart built from the summary and
 * sets the rating from the summary's getFrate value. Each count text shows two neighbouring groups
 * added together.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonCommentSummary;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.CustomTextView;
import net.melsafen.jhub.views.PieChart;

import app.util.DeviceUtils;

public class CommentSummaryChartHolder extends BaseHolder {

    private View view;

    private LinearLayout pieChartHolder;

    private RatingBar ratingBar;
    private CustomTextView countOne;
    private CustomTextView countTwo;
    private CustomTextView countThree;
    private CustomTextView countFour;
    private CustomTextView countFive;

    public CommentSummaryChartHolder(View itemView) {
        super(itemView);

        view = itemView;

        pieChartHolder = (LinearLayout) view.findViewById(R.id.circle_shape_holder);

        ratingBar = (RatingBar) view.findViewById(R.id.rate_title);
        countOne = (CustomTextView) view.findViewById(R.id.textRatingCountOne);
        countTwo = (CustomTextView) view.findViewById(R.id.textRatingCountTwo);
        countThree = (CustomTextView) view.findViewById(R.id.textRatingCountThree);
        countFour = (CustomTextView) view.findViewById(R.id.textRatingCountFour);
        countFive = (CustomTextView) view.findViewById(R.id.textRatingCountFive);

    }

    public void bindSummary(SonCommentSummary summary) {

        // The chart is added only when the container is empty. A holder bound again therefore
        // keeps the chart built from the first summary it received, while the rating and the
        // counts below are refreshed.
        if(pieChartHolder.getChildCount() == 0){
            View piceChart = new PieChart(context, 65.0F, summary);
            piceChart.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            pieChartHolder.addView(piceChart);
        }

        // The rating comes from getFrate passed through GeneralUtil.halve, not from the groups as
        // in the bar holder.
        ratingBar.setRating(GeneralUtil.halve(summary.getFrate()));
        // Groups are paired as 1+2, 3+4, 5+6, 7+8 and 9+10, so the list needs at least 11 entries.
        countOne.setText(DeviceUtils.toPersianDigits(String.valueOf(summary.getGroups().get(1) + summary.getGroups().get(2))));
        countTwo.setText(DeviceUtils.toPersianDigits(String.valueOf(summary.getGroups().get(3) + summary.getGroups().get(4))));
        countThree.setText(DeviceUtils.toPersianDigits(String.valueOf(summary.getGroups().get(5) + summary.getGroups().get(6))));
        countFour.setText(DeviceUtils.toPersianDigits(String.valueOf(summary.getGroups().get(7) + summary.getGroups().get(8))));
        countFive.setText(DeviceUtils.toPersianDigits(String.valueOf(summary.getGroups().get(9) + summary.getGroups().get(10))));

    }
}
