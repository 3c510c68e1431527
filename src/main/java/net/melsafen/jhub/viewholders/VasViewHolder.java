package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonVAS;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

import app.util.DeviceUtils;

/**
 * Binds a SonVAS offer: its name, an optional gift line, the per-SMS cost, a membership line with
 * the short code, and a thumbnail when an asset id exists. The gift and membership lines are
 * reordered inside infoLayout on each bind. A click sends an SMS to the offer's short code, with a
 * code chosen by the current membership.
 */
public class VasViewHolder extends BaseHolder implements View.OnClickListener {

    private StoreThumbView thumb;
    private TextView nameText;
    private TextView giftInfo;
    private TextView costText;
    private TextView membershipInfo;
    private LinearLayout infoLayout;
    private View thumbHolder;

    private SonVAS vas;

    public VasViewHolder(View itemView) {
        super(itemView);

        thumb = itemView.findViewById(R.id.imgThumb);
        nameText = itemView.findViewById(R.id.textName);
        giftInfo = itemView.findViewById(R.id.textGiftInfo);
        costText = itemView.findViewById(R.id.textCost);
        membershipInfo = itemView.findViewById(R.id.textMembershipInfo);
        infoLayout = itemView.findViewById(R.id.linInfo);

        thumbHolder = itemView.findViewById(R.id.imgThumbHolder);

        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bindVas(SonVAS vas) {
        this.vas = vas;

        nameText.setText(vas.getName());

        boolean bDaric = vas.getGiftDaric() > 0;
        boolean bXp = vas.getGiftXP() > 0;

        // Gift text is built only when at least one amount is positive. For example, 5 daric and 0
        // XP gives the gift prefix, then 5 and the daric label. When both amounts are positive,
        // the parts are joined by a fixed connector.
        if (bDaric || bXp) {

            StringBuilder gift = new StringBuilder();
            gift.append(context.getString(R.string.everySmsGift) + " ");
            if (bDaric) {
                gift.append(DeviceUtils.toPersianDigits(vas.getGiftDaric() + "")).append(" ").append(context.getString(R.string.darik));
            }
            if (bXp) {
                if (bDaric) {
                    gift.append(" و ");
                }

                gift.append(DeviceUtils.toPersianDigits(vas.getGiftXP() + "")).append(" ").append(context.getString(R.string.userXP)).append(" ");
            }

            giftInfo.setText(gift.toString());
            // Both views must be direct children of infoLayout. removeAllViews detaches only its
            // own children, and addView throws if a view still has another parent. With a gift,
            // the gift line goes first.
            infoLayout.removeAllViews();
            infoLayout.addView(giftInfo);
            infoLayout.addView(membershipInfo);
            giftInfo.setVisibility(View.VISIBLE);
        } else {
            infoLayout.removeAllViews();
            infoLayout.addView(membershipInfo);
            infoLayout.addView(giftInfo);
            // INVISIBLE keeps the empty gift line's space below the membership line.
            giftInfo.setVisibility(View.INVISIBLE);
        }

        costText.setText(context.getString(R.string.everySms) + " " + DeviceUtils.toPersianDigits(GeneralUtil.tenth(vas.getCost()) + "") + " " + context.getString(R.string.toman));
        membershipInfo.setText(DeviceUtils.toPersianDigits((vas.getMember() ? context.getString(R.string.deMembership) : context.getString(R.string.membership)) + " " + vas.getShortCode()));

        // A missing asset id hides the whole thumbnail holder, not just the image.
        if (vas.getAssetId() != null) {
            thumbHolder.setVisibility(View.VISIBLE);
            LazyPicture drawable = thumb.getLazyPicture();
            if (drawable == null)
                drawable = new LazyPicture();
            drawable.loadImage(vas.getAssetId(), 4);
            thumb.setImageDrawable(drawable);
        } else {
            thumbHolder.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Members send L and others send 1. That value goes to sendSms along with the short code.
        String membership = vas.getMember() ? "L" : "1";
        GeneralUtil.sendSms(context, vas.getShortCode(), membership);
    }
}
