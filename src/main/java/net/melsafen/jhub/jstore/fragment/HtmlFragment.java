/*
 * Shows an HTML file bundled as an app asset as styled text in a TextView. newInstance stores the
 * asset name under "PARAM_ASSET_RES". onViewCreated reads it back, then loadHtml reads the asset
 * through GeneralUtil and renders it with Html2.fromHtml.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;
import app.html.Html2;

@TrackedName("Html")
public class HtmlFragment extends BaseFragment {

	private String assetName;

	public static HtmlFragment newInstance(int position, String assetName) {
		HtmlFragment fragment = new HtmlFragment();
		Bundle args = createArguments(position);
		args.putString("PARAM_ASSET_RES", assetName);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Needs the view to exist, so it runs only from onViewCreated.
	 */
	private void loadHtml() {
		TextView textView = (TextView) getView().findViewById(R.id.textView);
		String html = GeneralUtil.readAssetText(getContext(), assetName);
		textView.setText(Html2.fromHtml(getContext(), html, 63));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		return inflater.inflate(R.layout.html_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without arguments, assetName stays null and loadHtml still runs with it.
		if (getArguments() != null) {
			assetName = getArguments().getString("PARAM_ASSET_RES");
		}
		loadHtml();
	}

}
