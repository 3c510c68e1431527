/*
 * Shows one album's header and track list, and lets the user select tracks for playlists, download
 * tracks (now or in a time window) and start album playback. showAlbum or refresh runs
 * updateAlbumInfo, which fills the header, loads the cover and then calls loadTracks; loadTracks
 * wraps each track in a PlaybackRequest, rebuilds the shared downloads map and installs a new
 * TrackAdapter. Each TrackViewHolder draws its row from its PlaybackRequest and from that map,
 * which is keyed by track uuid. Playback service intents reach the handle*Event methods, which set
 * per-row state strings through updatePlayState, and download events reach onInstallStateChanged,
 * which re-reads the queue and refreshes rows. The adapter is read back from the RecyclerView on
 * each use, so most methods need loadTracks to have run first.
 */
package net.melsafen.jhub.jmedia.fragment;


import net.melsafen.jhub.viewholders.BaseHolder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.content.model.PlaybackRequest;
import net.melsafen.jhub.exception.RuntimeAppException;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.BaseDownloadService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlayList;
import net.melsafen.jhub.service.InventoryLoader;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.DialogPal.InputListener;
import net.melsafen.jhub.util.DialogPal.ScheduleListener;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.ThumbView;
import net.melsafen.jhub.views.ToastUtils;
import net.melsafen.jhub.views.ItemGridDialog;
import net.melsafen.jhub.views.ItemGridDialog.OnItemActionListener;
import net.melsafen.jhub.service.PlayListService;
import net.melsafen.jhub.service.MediaService;

@TrackedName("AlbumDetails")
public class AlbumDetailsFragment extends BaseFragment {

	private TagLogger logger = LoggerFactory.getInstance().getLogger(
			"AlbumDetailsFragment");
	/**
	 * Album whose tracks are listed; when it is null, updateAlbumInfo hides the main layout and
	 * loads no tracks.
	 */
	private Content album;

	/**
	 * Maps a track uuid to its download record. refreshDownloadQueue clears and refills it with
	 * QUEUED, PROGRESS and INITTING downloads only, and rows read it while binding.
	 */
	public Map<Long, Dwn> downloads = new ConcurrentHashMap<Long, Dwn>();

	/**
	 * Holds one track row and sends its taps either to selection or to the download and playback
	 * flows, depending on whether the track is selectable.
	 */
	class TrackViewHolder extends BaseHolder implements View.OnClickListener,
			View.OnLongClickListener {

		TextView titleText;
		private CheckedTextView checkBox;
		private TextView timeText;
		private LinearLayout rootLayout;
		private ImageView statusIcon;
		private ImageView playIcon;
		private ProgressBar progressBar;

		private PlaybackRequest track;

		TrackViewHolder(View itemView) {
			super(itemView);

			timeText = (TextView) itemView
					.findViewById(R.id.track_list_row_time);
			checkBox = (CheckedTextView) itemView
					.findViewById(R.id.track_list_row_check);
			titleText = (TextView) itemView
					.findViewById(R.id.txt_track_list_row_check);
			statusIcon = (ImageView) itemView
					.findViewById(R.id.track_list_row_image);
			playIcon = (ImageView) itemView
					.findViewById(R.id.track_list_row_play);
			progressBar = (ProgressBar) itemView.findViewById(R.id.line_progress);

            rootLayout = (LinearLayout) itemView.findViewById(R.id.root_layout);
			rootLayout.setOnClickListener(this);
			rootLayout.setOnLongClickListener(this);

            checkBox.setOnClickListener(this);
			statusIcon.setOnClickListener(this);
			playIcon.setOnClickListener(this);
		}

        /**
         * Tapping the checkbox is forwarded to the row, so both taps share one path. A selectable
         * track toggles its selection; any other track opens the download dialog through
         * onTrackClicked.
         */
        @Override
		public void onClick(View v) {
			if (v.equals(checkBox)) {
				rootLayout.performClick();
			} else if (v.equals(rootLayout)) {
                if (track.isResumed() || getTrackAdapter().isSubscribed()) {
					toggleSelection();
					syncSelectAll();
				} else {
					onTrackClicked(track);
				}
			} else if (v.equals(statusIcon)) {
				onTrackClicked(track);
			} else if (v.equals(playIcon)) {
				playTrack();
			}
		}

        /**
         * Returning true consumes the long press for every view, so no click follows it, and only
         * selectable rows change their selection.
         */
        @Override
		public boolean onLongClick(View v) {
			if (v.equals(rootLayout)) {
                if (track.isResumed() || getTrackAdapter().isSubscribed()) {
                    toggleSelection();
                    syncSelectAll();
                }
            }

			return true;
		}

		/**
		 * Keeps the header select-all box and the add button in step after a single row changes.
		 */
		private void syncSelectAll() {
			CheckedTextView selectAllCheck = (CheckedTextView) findViewCached(R.id.check_select_all);
			selectAllCheck.setChecked(getTrackAdapter().allSelected());
            getTrackAdapter().updateAddAllButton();
        }

		/**
		 * Chooses between three intents. PLAYCURRENT is used when the active playlist is named
		 * after this album's uuid and getCurrentState().getDuration() equals this track's uuid.
		 * Otherwise the whole album becomes the transient list, starting at this row's index
		 * (tapping the third row gives 2), and PLAY_ALBUM is sent. A STOP_CURRENT intent is sent
		 * first when a playlist is already active.
		 */
		private void playTrack() {
			PlayListService service = PlayListService.getInstance();
			Intent playerService = null;
			if (service.getCurrentPlayList().isChanged()
					&& service.getCurrentPlayList().getName().equals(String.valueOf(album.getUuid()))
					&& service.getCurrentState().getDuration().equals(track.getTrack().getUuid())) {
				playerService = new Intent(getActivity(), PlaybackService.class);
				playerService.setPackage(JHubApp.me.getPackageName());
				playerService.setAction("net.melsafen.jhub.jmediahub.PLAYCURRENT");
			} else {
				if (service.getCurrentPlayList().isChanged()) {
					playerService = new Intent(getActivity(), PlaybackService.class);
					playerService.setPackage(JHubApp.me.getPackageName());
					playerService.setAction("net.melsafen.jhub.jmediahub.STOP_CURRENT");
					getActivity().startService(playerService);
					addTracksToPlaylist(album.getUuid());
					service.setCurrentPlayList(-1, getTrackAdapter().indexOfTrack(track));
					playerService = new Intent(getActivity(), PlaybackService.class);
				} else {
					addTracksToPlaylist(album.getUuid());
					service.setCurrentPlayList(-1, getTrackAdapter().indexOfTrack(track));
					playerService = new Intent(getActivity(), PlaybackService.class);
				}
				playerService.setPackage(JHubApp.me.getPackageName());
				playerService.setAction("net.melsafen.jhub.jmediahub.PLAY_ALBUM");
			}
			getActivity().startService(playerService);
		}

		/**
		 * Flips the model flag and the checkbox together, so a later rebind shows the same state.
		 */
		private void toggleSelection() {
			boolean checked = !track.getTrack().isSelected();
			checkBox.setChecked(checked);
			track.getTrack().setSelected(checked);
            AlbumDetailsFragment.this.getTrackAdapter().updateAddAllButton();
		}

		/**
		 * Hides the play icon. It then shows a determinate bar for PROGRESS or INITTING, an
		 * indeterminate bar for QUEUED unless a start time is set, and no bar when the track has
		 * no entry in the map. It returns the bar's resulting visibility.
		 */
		private int updateProgress(PlaybackRequest track) {
			playIcon.setVisibility(View.GONE);
			Dwn thisDownload = downloads.get(track.getTrack().getUuid());
			if (thisDownload != null) {
				if (thisDownload.getStatus() == DownloadStatus.PROGRESS
						|| thisDownload.getStatus() == DownloadStatus.INITTING) {
					progressBar.setIndeterminate(false);
					progressBar.setProgress(thisDownload.getProgress());
					progressBar.setVisibility(View.VISIBLE);
				} else if (thisDownload.getStatus() == DownloadStatus.QUEUED) {
					progressBar.setIndeterminate(true);
					progressBar.setProgress(0);
					progressBar.setVisibility(View.VISIBLE);
					// A queued download with a start minute is a scheduled one; its row shows the
					// schedule icon from bindDownloadState instead of a bar.
					if (thisDownload.getStartTimeMin() != null) {
						progressBar.setVisibility(View.GONE);
					}
				}
			} else
				progressBar.setVisibility(View.GONE);
			return progressBar.getVisibility();
		}

		/**
		 * Only STATE_PAUSE shows the pause drawable. STATE_PLAY and any other state, including
		 * STATE_STOP, show the play arrow.
		 */
		protected void updatePlayIcon() {

			Integer iconId = R.drawable.ic_play_arrow_black;
			switch (track.getState()) {
			case "STATE_PLAY":
				iconId = R.drawable.ic_play_arrow_black;
				break;
			case "STATE_PAUSE":
				iconId = R.drawable.ic_pause_black;
				break;
			}
			Drawable d = GeneralUtil.getTintedDrawable(
					iconId, R.color.jm_first_color);
			playIcon.setImageDrawable(d);
		}

		/**
		 * Picks the status slot. An active download shows the pause icon and hides the checkbox,
		 * and a scheduled queued one switches to a gray schedule icon. Without a download, a
		 * selectable track shows its checkbox and play icon; any other track shows the download
		 * icon with its checkbox unchecked. Each bind also broadcasts update_download_btn.
		 */
		protected void bindDownloadState(PlaybackRequest track) {
			Integer colorId = R.color.jm_first_color;
			Dwn thisDownload = downloads.get(track.getTrack().getUuid());

			BroadcastHandler.sendBroadcast("update_download_btn");
			int icon;
			if (thisDownload != null) {
				if (thisDownload.getStatus() == DownloadStatus.PROGRESS
						|| thisDownload.getStatus() == DownloadStatus.QUEUED
						|| thisDownload.getStatus() == DownloadStatus.INITTING) {
					icon = R.drawable.ic_pause_black_36dp;
					Drawable d = GeneralUtil.getTintedDrawable(
							icon, colorId);
					statusIcon.setImageDrawable(d);
					statusIcon.setVisibility(View.VISIBLE);
					checkBox.setVisibility(View.GONE);
					if (thisDownload.getStatus() == DownloadStatus.QUEUED) {
						if (thisDownload.getStartTimeMin() != null) {
							icon = R.drawable.ic_schedule_black;
							d = GeneralUtil.getTintedDrawable(
									icon, R.color.gray_600);
							statusIcon.setVisibility(View.VISIBLE);
							statusIcon.setImageDrawable(d);

							checkBox.setVisibility(View.GONE);
						}
					}
				}
			} else {
				if (track.isResumed() || getTrackAdapter().isSubscribed()) {
					statusIcon.setVisibility(View.GONE);
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setChecked(track.getTrack().isSelected());
					playIcon.setVisibility(View.VISIBLE);

					icon = R.drawable.ic_play_arrow_black;
					colorId = R.color.jm_first_color;		
					Drawable d = GeneralUtil.getTintedDrawable(
							icon, colorId);

					playIcon.setImageDrawable(d);

				} else {
					icon = R.drawable.ic_file_download_black;
					Drawable d = GeneralUtil.getTintedDrawable(
							icon, colorId);
					statusIcon.setImageDrawable(d);
					statusIcon.setVisibility(View.VISIBLE);
					checkBox.setVisibility(View.GONE);
					checkBox.setChecked(false);
					playIcon.setVisibility(View.GONE);
				}
			}
			titleText.setText(track.getTrack().getTitle());
			// The track length is taken as an int, widened to long, formatted as a duration, and
			// then its digits are converted with toPersianDigits.
			timeText.setText(DeviceUtils.toPersianDigits(GeneralUtil
					.formatDuration((long) track.getTrack().getLength().intValue())));
		}

		/**
		 * Order matters here. updateProgress first hides the play icon, bindDownloadState shows it
		 * again only for selectable tracks with no download, and updatePlayIcon finally sets its
		 * drawable from the row's play state.
		 */
		public void bind(PlaybackRequest track, int position) {
			this.track = track;
			updateProgress(track);
			bindDownloadState(track);
			updatePlayIcon();
		}
	}

	/**
	 * Adapter over the album's PlaybackRequests, which also carries the selection and
	 * selectability rules the fragment uses. A track is selectable when isResumed() is true or the
	 * user is subscribed.
	 */
	public class TrackAdapter extends RecyclerView.Adapter<TrackViewHolder> {
		private List<PlaybackRequest> tracks;

		public TrackAdapter(List<PlaybackRequest> tracks) {
			this.tracks = tracks;
		}

		/**
		 * Matches rows by track uuid rather than by object identity, so a request rebuilt from the
		 * same track still finds its row. It returns -1 when no row matches.
		 */
		private int indexOfTrack(PlaybackRequest track) {
			for (int i = 0; i < getTrackAdapter().getTracks().size(); i++) {
				if (tracks.get(i).getTrack().getUuid()
						.equals(track.getTrack().getUuid()))
					return i;
			}
			return -1;
		}

		private void setAllSelected(boolean selected) {
			for (PlaybackRequest track : tracks) {
				track.getTrack().setSelected(selected);
			}
		}

		private void refreshItem(PlaybackRequest track) {
			getTrackAdapter().notifyItemChanged(indexOfTrack(track));
		}

		/**
		 * Lighter than refreshItem: only the progress bar of a row on screen is updated. Rows
		 * without a holder are skipped, and they get the new state at their next bind.
		 */
		private void refreshTrackView(PlaybackRequest track) {
			AlbumDetailsFragment.TrackViewHolder holder = (AlbumDetailsFragment.TrackViewHolder) getTrackList()
					.findViewHolderForAdapterPosition(indexOfTrack(track));
			if (holder != null) {
				holder.updateProgress(track);
			}
		}

		private PlaybackRequest getTrack(int position) {
			return tracks.get(position);
		}

		private List<PlaybackRequest> getTracks() {
			return tracks;
		}

		/**
		 * True when at least one track is selectable, meaning it is resumed or the user is
		 * subscribed.
		 */
		private boolean hasSelectableTracks() {
			boolean is = false;
			for (PlaybackRequest track : tracks) {
				if (isSelectable(track)) {
					is = true;
				}
			}
			return is;
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}

		/**
		 * Resets every row whose state is not STATE_STOP, except the one at finalIndex, and
		 * rebinds it. For example, with rows 1 and 4 in play and finalIndex 4, only row 1 is
		 * stopped. A null finalIndex stops them all.
		 */
		public void stopPlaybackExcept(Integer finalIndex) {
			for (Integer pos : getPlayingPositions()) {
				if (finalIndex == null || !finalIndex.equals(pos)) {
					getTrack(pos).setState("STATE_STOP");
					notifyItemChanged(pos);
				}
			}
		}

		@Override
		public void onBindViewHolder(TrackViewHolder holder, int position) {
			PlaybackRequest track = tracks.get(position);
			holder.bind(track, position);
		}

		@Override
		public TrackViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.jm_row_track_list, parent, false);
			TrackViewHolder holder = new TrackViewHolder(view);
			return holder;
		}

		/**
		 * Any state other than STATE_STOP counts, including paused rows and rows whose state is
		 * null.
		 */
		public List<Integer> getPlayingPositions() {
			List<Integer> poses = new ArrayList<Integer>();
			for (int i = 0; i < getItemCount(); i++) {
				if (!"STATE_STOP".equals(getTrack(i).getState())) {
					poses.add(i);
				}
			}
			return poses;
		}

		/**
		 * Both the music_subscribe resource flag and a purchase of the subscriber SKU are needed;
		 * either one alone gives false.
		 */
		protected boolean isSubscribed() {

			return getContext().getResources().getBoolean(R.bool.music_subscribe)
					&& InventoryLoader
							.isPurchased(getContext().getString(R.string.music_subscriber_sku));
		}

		private boolean isSelectable(PlaybackRequest track) {
			return track.isResumed() || isSubscribed();
		}

		/**
		 * Fails only on a selectable track that is not selected; tracks that can't be selected are
		 * ignored. A list with no selectable tracks therefore returns true.
		 */
		public boolean allSelected() {
			boolean is = true;
			for (PlaybackRequest track : tracks) {
				if ((!track.getTrack().isSelected() && track.isResumed())
						|| (!track.getTrack().isSelected() && isSubscribed())) {
					is = false;
				}
			}
			return is;
		}

		/**
		 * True when some track is both selected and selectable; a selection flag left on a track
		 * that can't be selected does not count.
		 */
		public boolean hasSelectedItems() {
			boolean hs = false;

            for (PlaybackRequest track : getTrackAdapter().getTracks()) {
                if (track.getTrack().isSelected() && getTrackAdapter().isSelectable(track)) {
                    hs = true;
                }
            }
			return hs;
		}

        /**
         * Uses the same test as hasSelectedItems to show the add button only while something
         * usable is selected.
         */
        public void updateAddAllButton() {
            boolean hs = false;

            for (PlaybackRequest track : getTrackAdapter().getTracks()) {
                if (track.getTrack().isSelected() && getTrackAdapter().isSelectable(track)) {
                    hs = true;
                }
            }

            getActivity().findViewById(R.id.btn_add_all).setVisibility(hs ? View.VISIBLE : View.INVISIBLE);
        }
	}

	/**
	 * The selected tracks are collected before the name dialog opens, so the playlist gets the
	 * selection as it stood at that moment. When the name is entered, the keyboard is hidden, the
	 * playlist is created with the album's type, and the selection is cleared.
	 */
	private void saveSelectedAsPlaylist() {
		final List<Track> allTracks = new ArrayList<Track>();
		boolean has = false;
		for (PlaybackRequest track : getTrackAdapter().getTracks()) {
			if (track.getTrack().isSelected()
					&& getTrackAdapter().isSelectable(track)) {
				allTracks.add(track.getTrack());
				has = true;
			}
		}
		if (!has) {
			ToastUtils.makeText(getActivity(),
					getString(R.string.no_items_selected), Toast.LENGTH_LONG)
					.show();
			return;
		}
		DialogPal.readStringInput(getActivity(), getString(R.string.save_as),
				null, new InputListener() {
					@Override
					public void onInput(String result) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}

						PlayListService.getInstance().createPlaylistFromTracks(allTracks, album.getType(),
								result);
						CharSequence text = getText(R.string.selected_items_added);
						ToastUtils.makeText(getActivity(), text, Toast.LENGTH_LONG)
								.show();
						clearSelection();
					}
				});
	}

	/**
	 * The header click handler has already flipped the select-all box, so its new checked state
	 * decides whether every track gets selected or cleared. Without selectable tracks a toast is
	 * shown and nothing changes.
	 */
	private void toggleSelectAll() {
        TrackAdapter adapter = getTrackAdapter();
        if (adapter == null) {
            return;
        }
		CheckedTextView checkBox = (CheckedTextView) getActivity().findViewById(R.id.check_select_all);
		if (!adapter.hasSelectableTracks()) {
			CharSequence text = getText(R.string.no_downloaded_item_for_play);
			ToastUtils.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
		} else {

			if (checkBox.isChecked()) {
				adapter.setAllSelected(true);
			} else {
				adapter.setAllSelected(false);
			}

			adapter.notifyDataSetChanged();
		}
        getTrackAdapter().updateAddAllButton();
	}

	/**
	 * Clears every selection flag, then rebinds all rows and unchecks the header box so the two
	 * stay in step.
	 */
	private void clearSelection() {
		getTrackAdapter().setAllSelected(false);
		getTrackAdapter().notifyDataSetChanged();

		CheckedTextView checkBox = (CheckedTextView) getActivity().findViewById(R.id.check_select_all);
		checkBox.setChecked(false);
        getTrackAdapter().updateAddAllButton();
	}

	/**
	 * Select-all state is refreshed first, against whatever adapter is present. A null album hides
	 * the layout and returns before any tracks load. Otherwise the header, the cover and finally a
	 * fresh adapter are filled in, in that order.
	 */
	private void updateAlbumInfo() {
		updateSelectAllState();

        if (album == null) {
            View mainLayout = getActivity().findViewById(R.id.main_layout);
            mainLayout.setVisibility(View.GONE);
			BroadcastHandler.sendBroadcast("update_download_btn");

            return;
        } else {
            View mainLayout = getActivity().findViewById(R.id.main_layout);
            mainLayout.setVisibility(View.VISIBLE);
        }

        TextView titleText = (TextView) getActivity().findViewById(R.id.album_name);
		titleText.setText(album.getName());

		TextView artistText = (TextView) getActivity().findViewById(R.id.album_artist);

		SonContent sonContentObject = album.getSonContentObject();
		String artistName;
		// The artist line is hidden when there is no sub-content or it has no author, and shown
		// again for an album that has one; INVISIBLE keeps the row's space in the layout.
		if (sonContentObject == null
				|| (artistName = sonContentObject.getAuthor()) == null) {
			artistText.setVisibility(View.INVISIBLE);
		} else {
			artistText.setText(artistName);
			artistText.setVisibility(View.VISIBLE);
		}

		TextView publisher = (TextView) getActivity().findViewById(R.id.album_publisher);
		publisher.setText(album.getPublisher());

		loadCover();

        getActivity().findViewById(R.id.main_layout).invalidate();

		loadTracks();
	}

	/**
	 * Queues every track that isn't selectable, whatever its selection flag, each as a QUEUED
	 * MUSIC download with the given window in minutes of the day. The map is then rebuilt and all
	 * rows are rebound so the new states appear.
	 */
	private void queueSelectedDownloads(final Long startTime, final Long endTime) {
		Integer startTimeMin = AppService.getInstance()
				.toMinutesOfDay(startTime);
		Integer endTimeMin = AppService.getInstance().toMinutesOfDay(endTime);

		// A local list, distinct from the downloads field, that collects the new records before
		// they are added in one call.
		List<Dwn> downloads = new ArrayList<Dwn>();
		for (PlaybackRequest track : getTrackAdapter().getTracks()) {
			if (!getTrackAdapter().isSelectable(track)) {
				Dwn download = new Dwn();

				download.setTitle(track.getTrack().getTitle());
				download.setType("MUSIC");
				download.setUuid(track.getTrack().getUuid());
				download.setParentUuid(album.getUuid());
				// The DRM flag is set whenever the track's data format contains jvf.
				download.setNeedsDrm(track.getTrack().getDataFormat()
						.contains("jvf"));
				download.setStatus(DownloadStatus.QUEUED);
				download.setStartTimeMin(startTimeMin);
				download.setEndTimeMin(endTimeMin);
				downloads.add(download);
			}
		}
		DownloadScheduleReceiver.getInstance().addDownloads(getActivity(),
				downloads.toArray(new Dwn[0]));
		refreshDownloadQueue();
		getTrackAdapter().notifyDataSetChanged();

		CharSequence text = getString(R.string.download_added_to_q);
		ToastUtils.makeText(getActivity(), text, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Entries that are PlayList objects are labelled with their names; any other entry gets the
	 * new-playlist label. Picking a PlayList passes the grid position as the playlist id to
	 * addSelectedToPlaylist, and any other entry starts saveSelectedAsPlaylist.
	 */
	private void showPlaylistPicker(List<Object> allPlaylists) {
		ItemGridDialog igd = new ItemGridDialog(getActivity(),
				getString(R.string.add_to_playlist), allPlaylists,
				R.drawable.global_selector_shape, false) {
			@Override
			protected View getItemView(Object item, final int position,
					View convertView, final ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.dialog_list_row, parent, false);

				}
				((TextView) convertView.findViewById(R.id.textTitle))
						.setText(item instanceof PlayList ? ((PlayList) item)
								.getName() : AlbumDetailsFragment.this.getActivity().getResources()
								.getText(R.string.new_playlist));
				return convertView;
			}
		};
		igd.setItemListener(new OnItemActionListener() {
			@Override
			public void onItemAction(Object t2, int position) {
				if (t2 instanceof PlayList) {
					addSelectedToPlaylist(position);
				} else {
					saveSelectedAsPlaylist();
				}
			}
		});
		igd.show();
	}

	/**
	 * Single-track form of the queueing in queueSelectedDownloads; null minutes are passed for an
	 * immediate download.
	 */
	private void queueTrackDownload(Track track, Integer startTimeMin,
			Integer endTimeMin) {
		Dwn download = new Dwn();

		download.setTitle(track.getTitle());
		download.setType("MUSIC");
		download.setUuid(track.getUuid());
		download.setParentUuid(album.getUuid());
		download.setNeedsDrm(track.getDataFormat().contains("jvf"));
		download.setStatus(DownloadStatus.QUEUED);
		download.setStartTimeMin(startTimeMin);
		download.setEndTimeMin(endTimeMin);

		DownloadScheduleReceiver.getInstance().addDownloads(getActivity(),
				download);
	}

	/**
	 * Passes every track of the album, selected or not, cached or not, as the transient list under
	 * the album's uuid. playTrack then points into it by row index.
	 */
	private void addTracksToPlaylist(Long parentUuid) {
		List<Track> tacks = new ArrayList<Track>();
		for (PlaybackRequest track : getTrackAdapter().getTracks()) {
			tacks.add(track.getTrack());
		}

		PlayListService.getInstance().setTransientList(tacks, album.getType(), parentUuid);
	}

	/**
	 * The selection is cleared even when nothing was added, and the toast tells which of the two
	 * cases happened.
	 */
	private void addSelectedToPlaylist(int playListId) {
		PlayListService service = PlayListService.getInstance();

		boolean has = false;
		for (PlaybackRequest pr : getTrackAdapter().getTracks()) {
			if (pr.getTrack().isSelected()
					&& getTrackAdapter().isSelectable(pr)) {
				service.addTrack(pr.getTrack(), album.getType(), playListId);
				has = true;
			}
		}
		clearSelection();
		CharSequence text = getText(has ? R.string.selected_items_added
				: R.string.no_items_selected);
		ToastUtils.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Linear search by uuid over the adapter's rows; returns null when the track is not on this
	 * album.
	 */
	public PlaybackRequest findTrackItem(Long uuid) {
		for (PlaybackRequest track : getTrackAdapter().getTracks()) {
			if (track.getTrack().getUuid().equals(uuid)) {
				return track;
			}
		}
		return null;
	}

	/**
	 * Acts only when the active playlist is this album's list, named by its uuid. Otherwise every
	 * row is reset to stopped. A missing TRACK_INDEX gives -1, which also just stops all rows. Any
	 * exception, such as one from a null album, is logged and dropped.
	 */
	public void handlePlayEvent(Intent intent) {
		try {
			PlayListService service = PlayListService.getInstance();
			if (service.getCurrentPlayList().isChanged()
					&& service.getCurrentPlayList().getName().equals(String.valueOf(album.getUuid()))) {
				intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0);
				updatePlayState("STATE_PLAY", intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
			} else {
				getTrackAdapter().stopPlaybackExcept(null);
			}
		} catch (Exception x) {
			logger.error("unable to notify pause");
		}
	}

	/**
	 * Stops all other rows first, then sets the state on the target row and redraws its icon only
	 * if that row is on screen. A position of -1 only clears the rows.
	 */
	public void updatePlayState(String state, int position) {
		getTrackAdapter().stopPlaybackExcept(position);
		if (position != -1) {
			getTrackAdapter().getTrack(position).setState(state);
			Object holder = getTrackList().findViewHolderForAdapterPosition(
					position);
			if (holder != null)
				((AlbumDetailsFragment.TrackViewHolder) holder)
						.updatePlayIcon();
		}
	}

	public Content getAlbum() {
		return album;
	}

	public void refresh() {
		updateAlbumInfo();
	}

	/**
	 * Only stores the album; showAlbum or refresh is needed to redraw the screen.
	 */
	public void setAlbum(Content album) {
		this.album = album;
	}

	/**
	 * A selectable track only toggles its selection. For any other track, a download dialog is
	 * shown: with no download it offers to queue one, with one under way it offers to cancel it,
	 * and at 100 progress it returns without a dialog. The actions run from the listener passed as
	 * the positive callback.
	 */
	public void onTrackClicked(final PlaybackRequest track) {
		if (getTrackAdapter().isSelectable(track)) {
			track.getTrack().setSelected(!track.getTrack().isSelected());
			getTrackAdapter().refreshItem(track);
		}

		if (!getTrackAdapter().isSelectable(track)) {
			int currentDownloadProgress = -1;
			Dwn thisDownload = DownloadScheduleReceiver.getInstance()
					.findDownload(track.getTrack().getUuid().longValue());
			if (thisDownload != null) {
				currentDownloadProgress = thisDownload.getProgress();
			}
			DialogInterface.OnDismissListener positiveCallback = null;
			FragmentActivity context = getActivity();
			String title = getString(R.string.download);
			String msg;
			String positiveBtn;
			String negativeBtn = getString(R.string.cancel);
			if (thisDownload == null) {
				msg = getString(R.string.download_text);
				positiveBtn = getString(R.string.download);
				positiveCallback = new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						getTrackAdapter().refreshItem(track);
						onTrackDownloadRequested(track);
					}
				};
			} else if (currentDownloadProgress == 100) {
				return;
			} else {
				msg = getString(R.string.ask_cancel_download_track);
				positiveBtn = getString(R.string.yes);
				negativeBtn = getString(R.string.no);
				positiveCallback = new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						DownloadScheduleReceiver.getInstance().cancelDownload(
								track.getTrack().getUuid());
					}
				};
			}
			DialogPal.showAlert(context, title, msg, positiveBtn, negativeBtn,
					positiveCallback, null);
		}
	}

	/**
	 * Returns when the fragment has no activity. Start, fetch, cancel, reschedule and failure
	 * events rebind the whole row, while UPDATED only moves its progress bar. DONE marks the track
	 * resumed, which makes it selectable, so the select-all box is refreshed too.
	 */
	public void onInstallStateChanged(PlaybackRequest track, InstallStateEvent event) {
		if (getActivity() == null) {
			return;
		}
		if (event.getEvent().equals(InstallStateEvent.EventKind.STARTED)
				|| event.getEvent().equals(InstallStateEvent.EventKind.FETCHED)
				|| event.getEvent().equals(InstallStateEvent.EventKind.CANCELED)
				|| event.getEvent().equals(InstallStateEvent.EventKind.RESCHEDULED)
				|| event.getEvent().equals(InstallStateEvent.EventKind.FAILED)) {
			refreshDownloadQueue();
			getTrackAdapter().refreshItem(track);

		} else if (event.getEvent().equals(InstallStateEvent.EventKind.UPDATED)) {
			refreshDownloadQueue();
			getTrackAdapter().refreshTrackView(track);
		} else if (event.getEvent().equals(InstallStateEvent.EventKind.DONE)) {
			track.setResumed(true);
			refreshDownloadQueue();
			getTrackAdapter().refreshItem(track);
            updateSelectAllState();
		}
	}

	/**
	 * Same routing as handlePlayEvent, setting STATE_PAUSE on the reported row.
	 */
	public void handlePauseEvent(Intent intent) {
		try {
			PlayListService service = PlayListService.getInstance();
			if (service.getCurrentPlayList().isChanged()
					&& service.getCurrentPlayList().getName().equals(String.valueOf(album.getUuid()))) {
				updatePlayState("STATE_PAUSE", intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
			} else {
				getTrackAdapter().stopPlaybackExcept(null);
			}
		} catch (Exception x) {
			logger.error("unable to notify start");
		}
	}

	/**
	 * Showing the album that is already loaded does nothing. A null argument always passes
	 * through, so clearAlbum sets the album to null and hides the layout.
	 */
	public void showAlbum(Content obj_content) {
		if (obj_content != null && album != null && album.getUuid().equals(obj_content.getUuid())) {
            return;
        }

		setAlbum(obj_content);
		updateAlbumInfo();
	}

	/**
	 * A stored setting of 0 queues the download at once. Any other value opens the schedule
	 * dialog, seeded with that value. When the user asks to keep the choice, 1 is stored for a
	 * scheduled download and 0 for an immediate one, so a later request with 0 skips the dialog.
	 */
	public void onTrackDownloadRequested(final PlaybackRequest track) {
		String downloadSchedule = PrefsHelper.getStringPref(getActivity(),
				"PREFS_SETTINGS_DOWNLOAD_SCHEDULE");
		if ("0".equals(downloadSchedule)) {
			queueTrackDownload(track.getTrack(), null, null);
			refreshDownloadQueue();
			getTrackAdapter().refreshItem(track);

			CharSequence text = getString(R.string.download_added_to_q);
			ToastUtils.makeText(getActivity(), text, Toast.LENGTH_SHORT)
					.show();
		} else {
			DialogPal.showScheduleDownload(getActivity(), downloadSchedule,
					false, new ScheduleListener() {

						@Override
						public void onScheduled(long startTime, long endTime,
								boolean keepinMemory) {
							if (keepinMemory) {
								PrefsHelper.putStringPref(getActivity(),
										"PREFS_SETTINGS_DOWNLOAD_SCHEDULE",
										"1");
							}
							queueTrackDownload(track.getTrack(), AppService
									.getInstance().toMinutesOfDay(startTime),
									AppService.getInstance().toMinutesOfDay(
											endTime));
							refreshDownloadQueue();
							getTrackAdapter().refreshItem(track);

							CharSequence text = getString(R.string.download_scheduled);
							ToastUtils.makeText(getActivity(), text,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onDownloadNow(boolean keepinMemory) {
							if (keepinMemory) {
								PrefsHelper.putStringPref(getActivity(),
										"PREFS_SETTINGS_DOWNLOAD_SCHEDULE",
										"0");
							}
							queueTrackDownload(track.getTrack(), null, null);
							refreshDownloadQueue();
							getTrackAdapter().refreshItem(track);

							CharSequence text = getString(R.string.download_added_to_q);
							ToastUtils.makeText(getActivity(), text,
									Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	/**
	 * Same routing as handlePlayEvent, setting STATE_STOP on the reported row.
	 */
	public void handleStopEvent(Intent intent) {
		try {
			PlayListService service = PlayListService.getInstance();
			if (service.getCurrentPlayList().isChanged()
					&& service.getCurrentPlayList().getName().equals(String.valueOf(album.getUuid()))) {
				updatePlayState("STATE_STOP", intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
			} else {
				getTrackAdapter().stopPlaybackExcept(null);
			}
		} catch (Exception x) {
			logger.error("unable to notify stop");
		}
	}

	/**
	 * Like the other handlers, but the row state is worked out from the service's playing flag and
	 * position.
	 */
	public void handleUpdateEvent(Intent intent) {
		try {
			PlayListService service = PlayListService.getInstance();
			if (service.getCurrentPlayList().isChanged()
					&& service.getCurrentPlayList().getName().equals(String.valueOf(album.getUuid()))) {
				int position = intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0);
				// Maps the service report to a row state. IS_PLAYING true gives STATE_PLAY.
				// Otherwise a POSITION above 0 gives STATE_PAUSE and 0 gives STATE_STOP; for
				// example, not playing at position 0 gives STATE_STOP.
				String state = intent.getBooleanExtra("net.melsafen.jhub.jmediahub.IS_PLAYING", false) ? "STATE_PLAY"
						        : (position > 0 ? "STATE_PAUSE" : "STATE_STOP");
				updatePlayState(state, intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1));
			} else {
				getTrackAdapter().stopPlaybackExcept(null);
			}
		} catch (Exception x) {
			logger.error("unable to notify update");
		}
	}

	/**
	 * The add button opens the playlist picker only when hasSelectedItems is true. The picker gets
	 * the existing playlists plus one trailing string entry, which the picker treats as new
	 * playlist. CheckedTextView does not toggle itself on click, so the select-all handler flips
	 * the box before toggleSelectAll reads it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		RecyclerView trackList = (RecyclerView) findViewCached(R.id.track_list);
		trackList.setLayoutManager(new LinearLayoutManager(getContext()));

		View addAllBtn = getActivity().findViewById(R.id.btn_add_all);
		addAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getTrackAdapter().hasSelectedItems()) {
					List<PlayList> playLists = PlayListService.getInstance().getPlaylists();
					List<Object> allPlaylists = new ArrayList<>();
					allPlaylists.addAll(playLists);
					allPlaylists.add("Add Item");
					showPlaylistPicker(allPlaylists);
				} else {
					CharSequence text = getText(R.string.no_items_selected);
					ToastUtils.makeText(getActivity(), text,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		final CheckedTextView selectAll = (CheckedTextView) getActivity()
				.findViewById(R.id.check_select_all);
		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAll.setChecked(!selectAll.isChecked());
				toggleSelectAll();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.jm_album_activity, container, false);
	}

	/**
	 * The adapter may still be null here before the first load, hence the check; afterwards a
	 * STATUS intent is sent to the playback service.
	 */
	@Override
	public void onResume() {
		super.onResume();

		updateSelectAllState();
		if (getTrackAdapter() != null)
			getTrackAdapter().updateAddAllButton();
        Intent player = new Intent(getActivity(), PlaybackService.class);
		player.setAction("net.melsafen.jhub.jmediahub.STATUS");
		getActivity().startService(player);
	}

	public void clearAlbum() {
		showAlbum(null);
	}

	/**
	 * True when some track can't be selected and has no active download entry. For example, three
	 * uncached tracks, two of them queued, give true; all three queued give false.
	 */
	public boolean hasDownloadableTracks() {
		if (album == null || getTrackAdapter().getTracks() == null)
			return false;

		for (PlaybackRequest track : getTrackAdapter().getTracks()) {
			if (getTrackAdapter().isSelectable(track))
				continue;
			if (downloads.get(track.getTrack().getUuid()) != null)
				continue;
			return true;
		}
		return false;
	}

	/**
	 * The map is cleared and refilled from the stored downloads in QUEUED, PROGRESS or INITTING
	 * status. For running ones, progress is copied from the live record in BaseDownloadService
	 * when it exists, so the bars show current values.
	 */
	public void refreshDownloadQueue() {
		BroadcastHandler.sendBroadcast("update_download_btn");

		List<Dwn> all = AppService.getInstance().getDownloadsByRange(null,
				null, new Dwn.DownloadStatus[] {
						Dwn.DownloadStatus.QUEUED,
						Dwn.DownloadStatus.PROGRESS,
						Dwn.DownloadStatus.INITTING });
		downloads.clear();
		if (all != null)
			for (Dwn download : all) {
				downloads.put(download.getUuid(), download);
				if (download.getStatus() == Dwn.DownloadStatus.PROGRESS
						|| download.getStatus() == DownloadStatus.INITTING) {
					Dwn liveDown = BaseDownloadService
							.findDownloadByUuid(download.getUuid().longValue());
					if (liveDown != null)
						download.setProgress(liveDown.getProgress());
				}
			}
	}

	/**
	 * Returns null until loadTracks has set an adapter on the list.
	 */
	protected TrackAdapter getTrackAdapter() {
		return (TrackAdapter) getTrackList().getAdapter();
	}

	protected RecyclerView getTrackList() {
		return (RecyclerView) findViewCached(R.id.track_list);
	}

	public void downloadAll() {
        promptDownloadSchedule();
	}

	/**
	 * The box is enabled only when some track is selectable, and checked only when every
	 * selectable track is selected and the box is enabled. An album with no selectable tracks
	 * makes allSelected true, yet the box stays unchecked.
	 */
	public void updateSelectAllState() {
		CheckedTextView selectAll = (CheckedTextView) getActivity()
                .findViewById(R.id.check_select_all);

		if (getTrackAdapter() != null) {
			boolean visible = false;
			for (PlaybackRequest track : getTrackAdapter().getTracks()) {
				if (getTrackAdapter().isSelectable(track)) {
					visible = true;
				}
			}
			if (!visible) {
				selectAll.setEnabled(false);
			} else {
				selectAll.setEnabled(true);
			}
			boolean check = getTrackAdapter().allSelected()
					&& selectAll.isEnabled();
			selectAll.setChecked(check);
		}
	}

	/**
	 * Each track is wrapped with the result of isTrackFileCached. A RuntimeAppException ends the
	 * loop but keeps the requests built so far. The download map is rebuilt before the new adapter
	 * is set, so the first binds see current downloads.
	 */
	public void loadTracks() {
		RecyclerView trackList = (RecyclerView) findViewCached(
				R.id.track_list);

		List<Track> tracks = MediaService.getInstance().getTracks(album);

		List<PlaybackRequest> requests = new ArrayList<PlaybackRequest>();
		try {
			MediaService service = MediaService.getInstance();
			for (Track track : tracks) {
				requests.add(new PlaybackRequest(track, service
						.isTrackFileCached(track)));
			}
		} catch (RuntimeAppException e) {
			// keep the tracks read so far
		}
		refreshDownloadQueue();
		trackList.setAdapter(new TrackAdapter(requests));
	}

	/**
	 * Album-wide counterpart of onTrackDownloadRequested, using the same stored setting and
	 * dialog, but queueing every track that can't be selected.
	 */
	public void promptDownloadSchedule() {
		String downloadSchedule = PrefsHelper.getStringPref(getActivity(),
				"PREFS_SETTINGS_DOWNLOAD_SCHEDULE");
		if ("0".equals(downloadSchedule))
			queueSelectedDownloads(null, null);
		else
			DialogPal.showScheduleDownload(getActivity(), downloadSchedule,
					false, new ScheduleListener() {

						@Override
						public void onScheduled(long startTime, long endTime,
								boolean keepinMemory) {
							if (keepinMemory)
								PrefsHelper.putStringPref(
										getActivity(),
										"PREFS_SETTINGS_DOWNLOAD_SCHEDULE",
										"1");
							queueSelectedDownloads(startTime, endTime);
						}

						@Override
						public void onDownloadNow(boolean keepinMemory) {
							if (keepinMemory)
								PrefsHelper.putStringPref(
										getActivity(),
										"PREFS_SETTINGS_DOWNLOAD_SCHEDULE",
										"0");
							queueSelectedDownloads(null, null);
						}
					});
	}

	/**
	 * The previous image is cleared and a tinted note icon is set as background, so it shows
	 * whenever no cover bytes exist. BitmapFactory returns null for bytes it can't decode, which
	 * also leaves only that background. Any failure is logged and ignored.
	 */
	public void loadCover() {
		Cover tempCover = MediaService.getInstance().getCover(album);

		ThumbView lyricCover = (ThumbView) getActivity().findViewById(R.id.lyric_cover);
		lyricCover.setImageResource(0);
		InputStream inputStream;

        try {
			Drawable d = GeneralUtil.getTintedDrawable(
					R.drawable.ic_music_note_black,
					R.color.gray_200);
			lyricCover.setBackgroundDrawable(d);

            if (tempCover != null) {
                byte[] picture = tempCover.getIconData();
                if (picture != null) {
                    inputStream = new ByteArrayInputStream(picture);
                    Bitmap image = BitmapFactory.decodeStream(inputStream);
                    lyricCover.setImageBitmap(image);
                }
            }
        } catch (Throwable tr) {
            logger.error(tr.getMessage());
        }
	}
}
