/*
 * Shows a rating summary as an average, a star bar and five count rows, each with its own progress
 * bar. The constructor looks up every view once. bindSummary fills them from the summary's groups
 * list, which it reads at indices 1 to 10 and never at index 0. It averages the group indices,
 * weighted by their counts, and halves the result onto a five-star scale. Each star row shows the
 * sum of two neighbouring groups, measured against the summary's total rate count.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Locale;

import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonCommentSummary;
import net.melsafen.jhub.views.CustomTextView;

public class CommentSummaryBarHolder extends BaseHolder {

    private View view;

    private TextView sumRateText;
    private TextView rateCountText;
    private RatingBar sumRateBar;
    private CustomTextView countOne;
    private CustomTextView countTwo;
    private CustomTextView countThree;
    private CustomTextView countFour;
    private CustomTextView countFive;

    private ProgressBar progressOne;
    private ProgressBar progressTwo;
    private ProgressBar progressThree;
    private ProgressBar progressFour;
    private ProgressBar progressFive;

    public CommentSummaryBarHolder(View itemView) {
        super(itemView);

        view = itemView;

        sumRateText = (TextView) view.findViewById(R.id.textSumRate);

        rateCountText = (TextView) view.findViewById(R.id.textRatingCount);

        sumRateBar = (RatingBar) view.findViewById(R.id.sumRate);

        countOne = (CustomTextView) view.findViewById(R.id.textRatingCountOne);
        countTwo = (CustomTextView) view.findViewById(R.id.textRatingCountTwo);
        countThree = (CustomTextView) view.findViewById(R.id.textRatingCountThree);
        countFour = (CustomTextView) view.findViewById(R.id.textRatingCountFour);
        countFive = (CustomTextView) view.findViewById(R.id.textRatingCountFive);

        progressOne = (ProgressBar) view.findViewById(R.id.progressOne);
        progressTwo = (ProgressBar) view.findViewById(R.id.progressTwo);
        progressThree = (ProgressBar) view.findViewById(R.id.progressThree);
        progressFour = (ProgressBar) view.findViewById(R.id.progressFour);
        progressFive = (ProgressBar) view.findViewById(R.id.progressFive);

    }

    /**
     * The groups list needs at least 11 entries, because indices 1 to 10 are read directly below;
     * a shorter list throws IndexOutOfBoundsException.
     */
    public void bindSummary(SonCommentSummary summary) {

        float sum_rate = 0;
        int count = 0;
        // Each group's count is weighted by its own index i, so group 10 adds ten points per vote
        // while group 1 adds one.
        for (int i = 1; i < summary.getGroups().size(); i++) {
            count += summary.getGroups().get(i);
            sum_rate += summary.getGroups().get(i) * i;
        }

        // With no votes the float division would give NaN, so the average is forced to 0. Example:
        // groups[4]=1 and groups[10]=1 give count 2 and sum 14; 14/2 = 7, and 7/2 = 3.5 stars.
        sum_rate = count == 0 ? 0 : sum_rate / count / 2;

        // Locale.US keeps ASCII digits and a dot as the separator before toPersianDigits converts
        // them; 3.5 is formatted as "3.50".
        sumRateText.setText(DeviceUtils.toPersianDigits(String.format(Locale.US, "%.2f", sum_rate)));
        rateCountText.setText(DeviceUtils.toPersianDigits(String.valueOf(summary.getRateCount())));
        sumRateBar.setRating(sum_rate);

        // Rows pair the groups: row one is groups 1+2, row two 3+4, and so on up to 9+10. Each
        // bar's maximum is getRateCount, not the count summed above, so a bar's share is taken
        // against that reported total.
        countOne.setText(DeviceUtils.toPersianDigits(String.valueOf(summary.getGroups().get(1) + summary.getGroups().get(2))));
        progressOne.setMax(summary.getRateCount().intValue());
        progressOne.setProgress(summary.getGroups().get(1) + summary.getGroups().get(2));

        countTwo.setText(DeviceUtils.toPersianDigits(String.valueOf(summary.getGroups().get(3) + summary.getGroups().get(4))));
        progressTwo.setMax(summary.getRateCount().intValue());
        progressTwo.setProgress(summary.getGroups().get(3) + summary.getGroups().get(4));

        countThree.setText(DeviceUtils.toPersianDigits(String.valueOf(summary.getGroups().get(5) + summary.getGroups().get(6))));
        progressThree.setMax(summary.getRateCount().intValue());
        progressThree.setProgress(summary.getGroups().get(5) + summary.getGroups().get(6));

        countFour.setText(DeviceUtils.toPersianDigits(String.valueOf(summary.getGroups().get(7) + summary.getGroups().get(8))));
        progressFour.setMax(summary.getRateCount().intValue());
        progressFour.setProgress(summary.getGroups().get(7) + summary.getGroups().get(8));

        countFive.setText(DeviceUtils.toPersianDigits(String.valueOf(summary.getGroups().get(9) + summary.getGroups().get(10))));
        progressFive.setMax(summary.getRateCount().intValue());
        progressFive.setProgress(summary.getGroups().get(9) + summary.getGroups().get(10));

    }

}
