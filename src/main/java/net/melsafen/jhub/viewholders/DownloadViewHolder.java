/*
 * Binds one row of the update list: a thumbnail, a title and a download area. The area shows one
 * of three states, read from the row's UpdateResult and from the DownloadScheduleReceiver
 * singleton. A dismissed row shows only a spinner. A row with a live download shows progress or
 * its schedule. Other rows show download, ignore or more controls. bindDownload stores the item
 * and must run before updateDownloadState, which can be called again later to refresh the same row
 * from the receiver's current state.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.UpdateResult;
import net.melsafen.jhub.views.StoreThumbView;

public class DownloadViewHolder extends BaseHolder {

	public interface DownloadListener {
		public void onDownloadClick(UpdateData updateData);

		public void onMoreClick(UpdateData updateData);
	}

	/**
	 * Hides BaseHolder's ItemListener. Download and more clicks go to this listener instead.
	 */
	private DownloadListener listener;

	private StoreThumbView thumb;
	private TextView titleView;
	private TextView statusView;
	private TextView timeTextView;
	private ImageButton moreButton;
	private View timeIcon;
	private Button downloadButton;
	private ImageButton cancelButton;
	private View buttonsLayout;
	private View downloadLayout;
	private ProgressBar inlineProgress;
	private ProgressBar downloadProgress;
	private View cardSelector;

	public DownloadViewHolder(View view, DownloadListener listener) {
		super(view);
		this.listener = listener;

		thumb = (StoreThumbView) view.findViewById(R.id.imgThumb);
		titleView = (TextView) view.findViewById(R.id.thumbTitle);
		statusView = (TextView) view.findViewById(R.id.status);
		timeTextView = (TextView) view.findViewById(R.id.textTimeDownload);
		moreButton = (ImageButton) view.findViewById(R.id.btn_row_more);
		timeIcon = view.findViewById(R.id.imgTimeDownload);
		downloadButton = (Button) view.findViewById(R.id.btnDownload);
		cancelButton = (ImageButton) view.findViewById(R.id.btnCancelDownload);
		buttonsLayout = view.findViewById(R.id.btnLinear);
		downloadLayout = view.findViewById(R.id.downloadLinear);
		inlineProgress = (ProgressBar) view.findViewById(R.id.progressInline);
		downloadProgress = (ProgressBar) view.findViewById(R.id.progressBarDownload);
		cardSelector = view.findViewById(R.id.cardSelector);

	}

	/**
	 * Set by bindDownload; updateDownloadState dereferences it, so it must not be called on an
	 * unbound holder.
	 */
	private UpdateResult item;

	public void updateDownloadState() {
		if (item.isDismissed()) {
			buttonsLayout.setVisibility(View.INVISIBLE);
			downloadLayout.setVisibility(View.INVISIBLE);
			inlineProgress.setVisibility(View.VISIBLE);
		} else {
			inlineProgress.setVisibility(View.INVISIBLE);
			// A non-null result for this uuid and version means a download is queued or running,
			// and it switches the row to the progress layout.
			Dwn dwn = DownloadScheduleReceiver.getInstance().findDownloadByVersion(item.getUpdateData().getUuid(),
					item.getUpdateData().getVersion());

			boolean updateDwn = dwn != null;
			if (updateDwn) {
				buttonsLayout.setVisibility(View.INVISIBLE);
				downloadLayout.setVisibility(View.VISIBLE);
				// The bar starts indeterminate and becomes determinate only when a concrete
				// percentage is known below.
				downloadProgress.setIndeterminate(true);
				downloadProgress.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				timeTextView.setVisibility(View.GONE);
				timeIcon.setVisibility(View.GONE);
				Dwn.DownloadStatus status = dwn.getStatus();

				if (status == Dwn.DownloadStatus.PROGRESS || status == Dwn.DownloadStatus.INITTING) {
					// Progress is read from a second lookup keyed by the obb name. A missing entry
					// counts as 0, and -1 leaves the bar indeterminate. For example, 42 shows 42%,
					// while 100 hides cancel and returns to a spinner.
					Dwn d = DownloadScheduleReceiver.getInstance().findDownloadByObb(dwn.getUuid(),
							dwn.getVersionCode(), dwn.getObbName());
					int progr = d == null ? 0 : d.getProgress();
					if (progr != -1) {
						downloadProgress.setIndeterminate(false);
						downloadProgress.setProgress(progr);
					}
					if (progr == 100) {
						cancelButton.setVisibility(View.INVISIBLE);
						downloadProgress.setIndeterminate(true);
					}

				} else if (status == Dwn.DownloadStatus.QUEUED) {

					// A queued download with a start time swaps the bar for text built from the
					// scheduled, from and to strings and two formatted minute values. Without a
					// start time, the indeterminate bar stays.
					if (dwn.getStartTimeMin() != null) {
						downloadProgress.setVisibility(View.GONE);
						timeTextView.setVisibility(View.VISIBLE);
						timeIcon.setVisibility(View.VISIBLE);

						String txt = context.getString(R.string.scheduled);
						txt = txt.concat(" ");
						txt = txt.concat(context.getString(R.string.from));
						txt = txt.concat(" ");
						txt = txt.concat(AppService.getInstance().formatMinutes(dwn.getStartTimeMin()));
						txt = txt.concat(" ");
						txt = txt.concat(context.getString(R.string.to));
						txt = txt.concat(" ");
						txt = txt.concat(AppService.getInstance().formatMinutes(dwn.getEndTimeMin()));

						timeTextView.setText(txt);
					}

				}
			} else {
				buttonsLayout.setVisibility(View.VISIBLE);
				downloadLayout.setVisibility(View.INVISIBLE);
				// Ignored updates show the ignored label and no button. Otherwise a mandatory
				// update gets the download button, and any other update shows the disable label.
				if (item.getUpdateData().getIgnored()) {
					statusView.setVisibility(View.VISIBLE);
					statusView.setText(R.string.ignored);
					downloadButton.setVisibility(View.GONE);
				} else {
					if (item.isMandatory()) {
						statusView.setVisibility(View.GONE);
						downloadButton.setVisibility(View.VISIBLE);
					} else {
						statusView.setVisibility(View.VISIBLE);
						statusView.setText(R.string.disable);
						downloadButton.setVisibility(View.GONE);
					}
				}

				// The more button is hidden for the app matching JHubApp's market id and for
				// non-mandatory items. Its icon shows whether the item is currently ignored.
				if (JHubApp.getMarketId() == item.getUpdateData().getUuid() || !item.isMandatory()) {
					moreButton.setVisibility(View.INVISIBLE);
				} else {
					moreButton.setImageResource(
							item.getUpdateData().getIgnored() ? R.drawable.ic_visibility_black : R.drawable.ic_visibility_off_black);
					moreButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void bindDownload(final UpdateResult item) {
		this.item = item;
		// One listener serves all four views and tells them apart by identity. It is rebuilt each
		// bind so it carries this row's UpdateData.
		DownloadClickListener listener = new DownloadClickListener(item.getUpdateData());
		downloadButton.setOnClickListener(listener);
		cancelButton.setOnClickListener(listener);
		moreButton.setOnClickListener(listener);
		cardSelector.setOnClickListener(listener);

		String type = item.getUpdateData().getType();

		// Reuses the thumbnail's existing LazyPicture when there is one, so a rebind only reloads
		// the image.
		LazyPicture p = thumb.getLazyPicture();
		if (p == null) {
			p = new LazyPicture();
		}
		p.loadByName(item.getUpdateData().getUuid(), type, item.getUpdateData().getVersion());
		thumb.setImageDrawable(p);

		titleView.setText(item.getUpdateData().getTitle());

		// Runs last because it reads the item field assigned above.
		updateDownloadState();

	}

	private class DownloadClickListener implements View.OnClickListener {
		UpdateData data;

		public DownloadClickListener(UpdateData item) {
			data = item;
		}

		@Override
		public void onClick(View view) {
			// The receiver is queried again at click time, so a download that started after
			// binding is not requested twice.
			if (view.equals(downloadButton)) {
				boolean updateDwn = DownloadScheduleReceiver.getInstance()
						.findDownloadByVersion(data.getUuid(), data.getVersion()) != null;
				if (!updateDwn) {
					listener.onDownloadClick(data);
				}
			} else if (view.equals(cancelButton)) {
				boolean updateDwn = DownloadScheduleReceiver.getInstance()
						.findDownloadByVersion(data.getUuid(), data.getVersion()) != null;
				// Cancel acts only if a download still exists for this uuid and version.
				if (updateDwn) {
					DownloadScheduleReceiver.getInstance().cancelDownloads(data.getUuid(), data.getVersion());
				}
			} else if (view.equals(moreButton)) {
				listener.onMoreClick(data);
			} else {
				// Any other view, in practice the card selector, opens the detail screen for this
				// content with a transition from the clicked view.
				Intent detailsIntent = GeneralUtil.createContentIntent(context, data.getType(), data.getUuid(),
						data.getVersion(), data.getPackageName(), null, null, null, data.getTitle(), data.getVersion(), null,
						true);
				GeneralUtil.startActivityWithTransition(context, detailsIntent, view);
			}
		}
	}

}
