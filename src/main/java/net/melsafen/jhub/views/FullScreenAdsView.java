/*
 * Shows one full-screen ad and tells a listener how it ended. setSonAds stores the ad, and
 * populate makes the view visible, colours the background, loads the image and wires the tap
 * handler. Once the image reports its width, a single five-second countdown starts. Each tick
 * updates the counter label, and the end of the countdown calls onAdsFinished. A tap cancels the
 * countdown, calls onAdsClicked and opens the ad link. The child views adsImageview, lineAds and
 * counter must already be inside this view before setSonAds is called.
 */
package net.melsafen.jhub.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.log.LoggerFactory;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.GeneralUtil;

public class FullScreenAdsView extends FrameLayout {
	private SonAds sonAds;
	private CountDownTimer countdown;

	private  AdsEndListener endListener;
	
	@TargetApi(11)
	public FullScreenAdsView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		LoggerFactory.getInstance().getLogger("RichAdsView");
	}

	public FullScreenAdsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LoggerFactory.getInstance().getLogger("RichAdsView");
	}

	public FullScreenAdsView(Context context) {
		super(context);
		LoggerFactory.getInstance().getLogger("RichAdsView");
	}

	private void populate() {
		FullScreenAdsView.this.setVisibility(View.VISIBLE);

		if (sonAds.getBackColor() != null)
			setBackgroundColor(0xff000000 | sonAds.getBackColor());

		StretchAdsImageView adsImageview = (StretchAdsImageView) findViewById(R.id.adsImageview);
		// The image's height is capped at the screen height in pixels.
		adsImageview.setMaxHeight(getContext().getResources().getDisplayMetrics().heightPixels);
		// The countdown waits until the image has a width, so the five seconds count from when the
		// ad is shown.
		adsImageview.setOnDrawListener(new StretchAdsImageView.WidthListener() {
			@Override
			public void onWidth(int width) {
				startCountdown();
			}
		});
		adsImageview.loadAd(sonAds.getId());

		findViewById(R.id.lineAds).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling first keeps onAdsFinished from also firing after a click.
				if(countdown != null)
					countdown.cancel();

				if(endListener != null)
					endListener.onAdsClicked();

				GeneralUtil.openAdLink(getContext(), sonAds, false);
			}
		});

	}

	private void startCountdown() {
		// The null check starts the timer once per view, even if onWidth fires many times; the
		// field is never cleared, so a later setSonAds does not restart it.
		if(countdown == null) {
			// The timer runs 5000 ms with 1000 ms ticks; onTick divides the remaining time into
			// whole seconds, so 4980 ms shows 4, in Persian digits.
			countdown = new CountDownTimer(5000, 1000) {
				@Override
				public void onFinish() {
					if(endListener != null)
						endListener.onAdsFinished();
				}

				@Override
				public void onTick(long millisUntilFinished) {
					((TextView)findViewById(R.id.counter)).setText(DeviceUtils.toPersianDigits(String.valueOf(millisUntilFinished/1000)));
				}
			};
			countdown.start();
		}
	}

	/**
	 * Each call runs populate again, which replaces the image load and the click listener.
	 */
	public void setSonAds(SonAds sonAds) {
		this.sonAds = sonAds;
		populate();
	}

	/**
	 * Both callbacks read this field when they fire, so it may be set before or after setSonAds.
	 */
	public void setAdsEndListener(AdsEndListener adsEndListener){
		this.endListener = adsEndListener;
	}


	public interface AdsEndListener{
		void onAdsFinished();
		void onAdsClicked();
	}

}
