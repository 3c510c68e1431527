/*
 * Full-size screenshot page: newInstance stores uuid, version, index and content type in the
 * arguments, onViewCreated finds the loader view and may load at once, and onDestroyView cancels
 * the pending request for that uuid. loadContent needs onViewCreated to have run first, since it
 * uses the view stored there.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.views.LoaderScreenShotBig;

@TrackedName("Screenshot")
public class ScreenshotFragment extends BaseFragment {

	private LoaderScreenShotBig screenshotView;

	public static ScreenshotFragment newInstance(int position, int index,
			long uuid, long version, String contentType) {
		ScreenshotFragment f = new ScreenshotFragment();
		Bundle args = createArguments(position);
		args.putInt("index", index);
		args.putLong("uuid", uuid);
		args.putLong("version", version);
		args.putString("contentType", contentType);
		f.setArguments(args);
		return f;
	}

	/**
	 * Requests the full-size image using the values newInstance stored in the arguments.
	 */
	@Override
	public void loadContent() {
		screenshotView.load(getArguments().getLong("uuid"),
				getArguments().getLong("version"),
				getArguments().getInt("index"),
				getArguments().getString("contentType"), "full");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.screen_shot_fragment, container, false);
	}

	@Override
	public void onDestroyView() {
		// Cancels the outstanding load for this uuid while the view still exists, before the
		// superclass tears it down.
		if (screenshotView != null)
			screenshotView.cancelRequest(getArguments().getLong("uuid"));
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		screenshotView = (LoaderScreenShotBig) getView().findViewById(
				R.id.loaderImageView);

		if (getArguments() != null
				&& getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
			loadContent();

	}
}
