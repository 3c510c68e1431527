/*
 * Routes an incoming URI, after GeneralUtil.cleanUri, to the matching screen or action and then
 * finishes itself. An "sms" authority opens a message composer. On the app's own host name, the
 * path picks the dashboard or launcher, QrActivity, or a DISPATCH_VIEW intent with the host
 * swapped for "jhub". A recognised scheme is rewritten to "jhub" and dispatched the same way.
 * Anything else, or any exception, shows the invalid-parameters toast. The finally block calls
 * finish in every case.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import net.melsafen.jhub.AppState;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.ToastUtils;

public class DispatcherActivity extends BaseActivity {

	private void showInvalidParameters() {
		ToastUtils.makeText(this, getString(R.string.invalid_parameters), android.widget.Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent;
		super.onCreate(savedInstanceState);

		Uri data = getIntent().getData();
		Uri cleanUri = GeneralUtil.cleanUri(data);

		try {
			if (cleanUri != null) {
				// The authority is compared in lower case, so "SMS" also matches. Path segment 0
				// is the recipient and segment 1 the body. A missing segment throws, which is
				// caught and shown as the toast.
				if (cleanUri.getEncodedAuthority().toLowerCase().equals("sms")) {
					intent = new Intent(Intent.ACTION_SENDTO,
							Uri.fromParts("smsto", cleanUri.getPathSegments().get(0), null));
					intent.putExtra("sms_body", cleanUri.getPathSegments().get(1));
					startActivity(intent);
					// Returning from here still runs the finally block, so the activity finishes.
					return;
				} else if (cleanUri.getHost() != null
						&& cleanUri.getHost().equals(getString(R.string.hostName)))
				{
					List<String> paths = cleanUri.getPathSegments();
					// "get" without a uuid query reuses the dashboard if the app is running
					// (CLEAR_TOP plus SINGLE_TOP). Otherwise it starts the package's launch
					// intent.
					if (paths.size() > 0 && paths.get(0).equals("get")
							&& cleanUri.getQueryParameter("uuid") == null) {

						if (AppState.getInstance().isRunning()) {
							intent = GeneralUtil.getDashboardIntent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						} else {
							intent = getPackageManager().getLaunchIntentForPackage(
									JHubApp.me.getPackageName());
						}

						startActivity(intent);
					} else if (paths.size() > 0 && (paths.get(0).equals("content") || paths.get(0).equals("profile"))) {
						// an item's or a profile's web page (what sharing sends): QrActivity reads them
						startActivity(new Intent(Intent.ACTION_VIEW, cleanUri).setClass(this, QrActivity.class));
					} else {

						// String.replace swaps every occurrence of the host text in the whole URI
						// string, not only the host part.
						intent = new Intent("net.melsafen.jhub.DISPATCH_VIEW", Uri
								.parse(cleanUri.toString().replace(cleanUri.getHost(), "jhub")));

						// Extras of the incoming intent are copied, and "url" keeps the cleaned
						// URI as it arrived.
						if (getIntent().getExtras() != null) {
							intent.putExtras(getIntent());
						}
						intent.putExtra("url", cleanUri.toString());
						// Restricting the package keeps the DISPATCH_VIEW intent inside this app.
						intent.setPackage(JHubApp.me.getPackageName());
						startActivity(intent);
					}
				} else if (cleanUri.getScheme() != null
						&& (cleanUri.getScheme().equals(getString(R.string.schemeName)) || cleanUri
								.getScheme().equals("melsafen"))) {
					String fakeUrl = null;
					// Each recognised scheme is swapped for "jhub" with replaceFirst, which treats
					// its first argument as a regular expression and changes only the first match.
					if (cleanUri.getScheme().equals("parshub")) {
						fakeUrl = cleanUri.toString().replaceFirst(
								"parshub",
								"jhub");
					} else if (cleanUri.getScheme().equals("charkhoneh")) {
						fakeUrl = cleanUri.toString().replaceFirst(
								"charkhoneh",
								"jhub");
					} else if (cleanUri.getScheme().equals("melsafen")) {
						fakeUrl = cleanUri.toString().replaceFirst(
								"melsafen",
								"jhub");
					} else if (cleanUri.getScheme().equals(getString(R.string.schemeName))) {
						fakeUrl = cleanUri.toString().replaceFirst(
								getString(R.string.schemeName),
								"jhub");
					}

					if (fakeUrl == null) {
						showInvalidParameters();
					}

					// Forwarded inside this app, with the original extras copied when present.
					intent = new Intent("net.melsafen.jhub.DISPATCH_VIEW", Uri.parse(fakeUrl));
					intent.setPackage(JHubApp.me.getPackageName());
					if (getIntent().getExtras() != null) {
						intent.putExtras(getIntent());
					}
					startActivity(intent);
				} else
					showInvalidParameters();
			} else
				showInvalidParameters();
		} catch (Exception e) {
			// Any exception along the way ends in the same toast.
			showInvalidParameters();
		} finally {
			// Runs after every branch, including the early return, so this activity never stays
			// open.
			finish();
		}
	}

}
