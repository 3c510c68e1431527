/*
 * Renders one intro slide: a welcome line, title, subtitle and image, all passed through the
 * arguments by newInstance. onViewCreated reads them back and converts the digits in each text
 * with DeviceUtils.toPersianDigits. It hides the welcome view when no welcome text was given and
 * right-aligns the subtitle on the last slide.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;

@TrackedName("IntroSlide")
public class IntroSlideFragment extends BaseFragment{

    /**
     * imgRes and isLastPage are unboxed when stored, so both must be non-null. welcome may be
     * null, which hides the welcome line.
     */
    public static IntroSlideFragment newInstance(int position, String welcome, String title,
                                                 String subtitle, Integer imgRes, Boolean isLastPage) {
        IntroSlideFragment f = new IntroSlideFragment();
        Bundle args = createArguments(position);

        args.putString("welcome", welcome);
        args.putString("title", title);
        args.putString("subtitle", subtitle);
        args.putInt("imgRes", imgRes);
        args.putBoolean("isLastPage", isLastPage);

        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        View view = inflater.inflate(R.layout.intro_sliding_fragment, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String welcomeText = getArguments().getString("welcome");
        String titleText = getArguments().getString("title");
        String subtitleText = getArguments().getString("subtitle");
        // getInt returns 0 when the key is missing, and that value is then passed to
        // setImageResource.
        Integer image = getArguments().getInt("imgRes");
        Boolean isLastPage = getArguments().getBoolean("isLastPage");

        // Only the welcome text may be missing. Title and subtitle are converted and set without a
        // null check.
        if(welcomeText != null){
            ((TextView) view.findViewById(R.id.textWelcome)).setText(DeviceUtils
                    .toPersianDigits(welcomeText));
        }else{
            view.findViewById(R.id.textWelcome).setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.textTitle)).setText(DeviceUtils
                .toPersianDigits(titleText));
        ((TextView) view.findViewById(R.id.textSubTitle)).setText(DeviceUtils
                .toPersianDigits(subtitleText));

        ((AppCompatImageView) view.findViewById(R.id.imgPic)).setImageResource(image);

        // Only the last slide changes subtitle alignment. Other slides keep the layout's gravity.
        if(isLastPage){
            ((TextView) view.findViewById(R.id.textSubTitle)).setGravity(Gravity.RIGHT);
        }
    }
}
