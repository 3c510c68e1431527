/*
 * Shows one audio book: a header with name, author, publisher and cover above a RecyclerView of
 * its tracks, each wrapped in a PlaybackRequest that carries a state string. showAlbum sets the
 * album and updateHeader fills the header, then calls loadCover and loadTracks, which builds a
 * fresh TrackAdapter. Tapping a row's play icon either resumes current playback or loads the
 * adapter's tracks into PlayListService, then starts PlaybackService. The onPlayback* methods map
 * playback intents onto row states only while the current play list is named after this album's
 * uuid; otherwise every row ends in STATE_STOP.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.log.LoggerFactory;
import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.PlaybackRequest;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.exception.RuntimeAppException;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.service.InventoryLoader;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlayListService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.ThumbView;

@TrackedName(value = "AlbumDetails")
public class AudioBookDetailsFragment extends BaseFragment {
	/**
	 * The album on screen; null hides the main layout. playTrack, playAlbum, loadCover, loadTracks
	 * and the onPlayback* checks all read it.
	 */
	private Content album;

	private LoggerFactory.TagLogger log = LoggerFactory.getInstance()
			.getLogger("AudioBookDetailsFragment");

	/**
	 * Download records keyed by track uuid; bindTrack looks up each row's track here.
	 */
	public Map<Long, Dwn> downloads = new ConcurrentHashMap<>();

	/**
	 * Row view holder that remembers the PlaybackRequest it was last bound to. Both the row and
	 * the play icon get this listener, but onClick reacts only to the play icon.
	 */
	class TrackHolder extends BaseHolder implements View.OnClickListener {
		private PlaybackRequest track;
		private TextView timeView;
		TextView checkView;
		private ImageView playView;
		private LinearLayout rootLayout;

		TrackHolder(View view) {
			super(view);
			timeView = (TextView) view.findViewById(R.id.track_list_row_time);
			checkView = (TextView) view.findViewById(R.id.txt_track_list_row_check);
			playView = (ImageView) view.findViewById(R.id.track_list_row_play);
			rootLayout = (LinearLayout) view.findViewById(R.id.root_layout);

			rootLayout.setOnClickListener(this);
			playView.setOnClickListener(this);
		}

		private void playTrack() {
			Intent startIntent;
			PlayListService playListService = PlayListService.getInstance();
			// There are three cases. A changed current list named after this album's uuid, whose
			// current state's getDuration() equals this track's uuid, sends PLAYCURRENT. A changed
			// list that does not match sends STOP_CURRENT first and then loads this album as the
			// transient list. An unchanged list skips the stop. Both of the last two end in
			// PLAY_ALBUM.
			if (playListService.getCurrentPlayList().isChanged()
					&& playListService.getCurrentPlayList().getName().equals(
							String.valueOf(album.getUuid()))
					&& playListService.getCurrentState().getDuration().equals(
							track.getTrack().getUuid())) {
				startIntent = new Intent(getActivity(), PlaybackService.class);
				// setPackage keeps the service intent inside this app's package.
				startIntent.setPackage(JHubApp.me.getPackageName());
				startIntent.setAction("net.melsafen.jhub.jmediahub.PLAYCURRENT");
			} else {
				if (playListService.getCurrentPlayList().isChanged()) {
					Intent stopIntent = new Intent(getActivity(), PlaybackService.class);
					stopIntent.setPackage(JHubApp.me.getPackageName());
					stopIntent.setAction("net.melsafen.jhub.jmediahub.STOP_CURRENT");
					getActivity().startService(stopIntent);

					playAlbum(album.getUuid());
					// The index from indexOfTrack lines up with the transient list because
					// playAlbum copies the adapter's tracks in order; it is -1 when the track is
					// absent.
					playListService.setCurrentPlayList(-1, getTrackAdapter().indexOfTrack(track));
					startIntent = new Intent(getActivity(), PlaybackService.class);
				} else {
					playAlbum(album.getUuid());
					playListService.setCurrentPlayList(-1, getTrackAdapter().indexOfTrack(track));
					startIntent = new Intent(getActivity(), PlaybackService.class);
				}

				startIntent.setPackage(JHubApp.me.getPackageName());
				startIntent.setAction("net.melsafen.jhub.jmediahub.PLAY_ALBUM");
			}
			getActivity().startService(startIntent);
		}

		protected void updatePlayIcon() {
			int icon;
			// Only STATE_PAUSE gives the pause icon; STATE_PLAY, STATE_STOP and any other state
			// show the play arrow.
			switch (track.getState()) {
				case "STATE_PLAY" :
					icon = R.drawable.ic_play_arrow_black;
					break;
				case "STATE_PAUSE" :
					icon = R.drawable.ic_pause_black;
					break;
				default :
					icon = R.drawable.ic_play_arrow_black;
					break;
			}

			playView.setImageDrawable(GeneralUtil.getTintedDrawable(icon,
					R.color.jm_first_color));
		}

		protected void bindTrack(final PlaybackRequest playbackRequest) {
			Dwn download = downloads.get(playbackRequest.getTrack().getUuid());
			BroadcastHandler.sendBroadcast("update_download_btn");
			if (download != null) {
				if (download.getStatus() == Dwn.DownloadStatus.PROGRESS
						|| download.getStatus() == Dwn.DownloadStatus.QUEUED) {
				} else if (download.getStatus() == Dwn.DownloadStatus.INITTING) {
				}
			} else {
				// Without a download record, the icon shows only if the track is resumed or a
				// subscription is active, the same rule as isPlayable.
				if (playbackRequest.isResumed() || getTrackAdapter().hasSubscription()) {
					playView.setVisibility(View.VISIBLE);
					playView.setImageDrawable(GeneralUtil.getTintedDrawable(
							R.drawable.ic_play_arrow_black,
							R.color.jm_first_color));
				} else {
					playView.setVisibility(View.GONE);
				}
			}
			checkView.setText(playbackRequest.getTrack().getTitle());
			// The length is narrowed to int before being widened to long for formatDuration, and
			// the text is shown in Persian digits.
			timeView.setText(DeviceUtils
					.toPersianDigits(GeneralUtil.formatDuration((long) playbackRequest.getTrack()
							.getLength().intValue())));
		}

		public void bindRow(final PlaybackRequest playbackRequest, int position) {
			// The field must be set first because updatePlayIcon reads it, and running
			// updatePlayIcon after bindTrack lets the state replace the icon bindTrack set.
			track = playbackRequest;
			bindTrack(playbackRequest);
			updatePlayIcon();
		}

		@Override
		public void onClick(View v) {
			if (v.equals(playView))
				playTrack();
		}
	}

	public class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		/**
		 * The adapter's own list; stopTracksExcept and updateTrackState change the states of these
		 * objects in place.
		 */
		private List<PlaybackRequest> tracks;

		public TrackAdapter(List<PlaybackRequest> tracks) {
			this.tracks = tracks;
		}

		/**
		 * Linear search by track uuid that returns the first matching position, or -1.
		 */
		private int indexOfTrack(PlaybackRequest track) {
			for (int i = 0; i < getTrackAdapter().getTracks().size(); i++) {
				if (tracks.get(i).getTrack().getUuid().equals(track.getTrack().getUuid()))
					return i;
			}
			return -1;
		}

		private boolean isPlayable(final PlaybackRequest playbackRequest) {
			return playbackRequest.isResumed() || hasSubscription();
		}

		private List<PlaybackRequest> getTracks() {
			return tracks;
		}

		private PlaybackRequest getTrack(final int position) {
			return tracks.get(position);
		}

		/**
		 * True when at least one track is playable.
		 */
		private boolean hasPlayable() {
			boolean result = false;
			for (PlaybackRequest playbackRequest : tracks) {
				if (isPlayable(playbackRequest))
					result = true;
			}
			return result;
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.bindRow(tracks.get(position), position);
		}

		public void stopTracksExcept(Integer position) {
			// Stops every non-stopped row except position and rebinds each changed row; null stops
			// all. With states [PLAY, STOP, PAUSE] and position 0, only row 2 becomes STATE_STOP.
			for (Integer i : getPlayingIndices()) {
				if ((position != null) && (position.equals(i))) {
					continue;
				}

				getTrack(i).setState("STATE_STOP");
				notifyItemChanged(i);
			}
		}

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View trackView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.jm_row_audio_book_list, parent, false);
			return new TrackHolder(trackView);
		}

		public List<Integer> getPlayingIndices() {
			List<Integer> result = new ArrayList<>();
			for (int i = 0; i < getItemCount(); i++) {
				// Calling equals on the constant means a null state counts as playing instead of
				// throwing.
				if (!"STATE_STOP".equals(getTrack(i).getState()))
					result.add(i);
			}

			return result;
		}

		protected boolean hasSubscription() {
			// Needs both the ugc_subscribe resource flag and a purchase of the subscriber SKU
			// recorded by InventoryLoader.
			return getContext().getResources().getBoolean(R.bool.ugc_subscribe)
					&& InventoryLoader.isPurchased(getContext().getString(
							R.string.ugc_subscriber_sku));
		}
	}

	private void playAlbum(Long albumId) {
		// Copies the Track objects in adapter order, with this album's type and the given id, into
		// PlayListService's transient list.
		List<Track> tracks = new ArrayList<>();
		for (PlaybackRequest playbackRequest : getTrackAdapter().getTracks())
			tracks.add(playbackRequest.getTrack());

		PlayListService playListService = PlayListService.getInstance();
		playListService.setTransientList(tracks, album.getType(), albumId);
	}

	private void updateSelectionState() {
		TrackAdapter adapter = getTrackAdapter();
		// No adapter exists before loadTracks, so earlier calls do nothing; rows are refreshed
		// only when one is playable.
		if (adapter == null)
			return;

		if (adapter.hasPlayable()) {
			adapter.notifyDataSetChanged();
		}
	}

	private void updateHeader() {
		if (album == null) {
			getActivity().findViewById(R.id.main_layout).setVisibility(View.GONE);
			BroadcastHandler.sendBroadcast("update_download_btn");
		} else {
			getActivity().findViewById(R.id.main_layout).setVisibility(View.VISIBLE);

			((TextView) getActivity().findViewById(R.id.album_name)).setText(album.getName());
			TextView t = (TextView) getActivity().findViewById(R.id.album_artist);
			SonContent sonContent = album.getSonContentObject();

			String author;
			// If the son content has no author, the field is left INVISIBLE, which keeps its space
			// in the layout.
			if (sonContent != null && (author = sonContent.getAuthor()) != null) {
				t.setText(author);
			} else {
				t.setVisibility(View.INVISIBLE);
			}
			((TextView) getActivity().findViewById(R.id.album_publisher)).setText(album
					.getPublisher());

			loadCover();
			getActivity().findViewById(R.id.main_layout).invalidate();
			loadTracks();
		}
	}

	public PlaybackRequest findTrack(Long trackId) {
		// Matches by uuid with Long.equals and returns null when no row has that id.
		for (PlaybackRequest playbackRequest : getTrackAdapter().getTracks())
			if (playbackRequest.getTrack().getUuid().equals(trackId))
				return playbackRequest;

		return null;
	}

	public void onPlaybackPlaying(Intent intent) {
		try {
			PlayListService playListService = PlayListService.getInstance();
			// Any exception, including one from a null album or a missing adapter, is logged and
			// swallowed, so a callback that arrives before loading leaves the rows unchanged.
			if (playListService.getCurrentPlayList().isChanged()
					&& playListService.getCurrentPlayList().getName().equals(String.valueOf(album.getUuid()))) {
				intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0);
				// A missing TRACK_INDEX gives -1, which stops every row and sets no state.
				int index = intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1);

				updateTrackState("STATE_PLAY", index);
			} else {
				getTrackAdapter().stopTracksExcept(null);
			}
		} catch (Exception ex) {
			log.error("unable to notify pause");
		}
	}

	public void updateTrackState(String state, int position) {
		// The other rows are stopped first, so at most one row is left non-stopped afterwards.
		getTrackAdapter().stopTracksExcept(position);

		if (position != -1) {
			PlaybackRequest playbackRequest = getTrackAdapter().getTrack(position);
			playbackRequest.setState(state);

			// Only a row on screen has a holder; an off-screen row picks up the new state when it
			// is next bound.
			TrackHolder holder = (TrackHolder) getTrackList().findViewHolderForAdapterPosition(position);
			if (holder != null)
				holder.updatePlayIcon();
		}
	}

	public void setAlbum(Content album) {
		this.album = album;
	}

	public void onPlaybackPaused(Intent intent) {
		try {
			PlayListService playListService = PlayListService.getInstance();
			if (playListService.getCurrentPlayList().isChanged()
					&& playListService.getCurrentPlayList().getName().equals(String.valueOf(album.getUuid()))) {
				int index = intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1);
				updateTrackState("STATE_PAUSE", index);
			} else {
				getTrackAdapter().stopTracksExcept(null);
			}
		} catch (Exception ex) {
			log.error("unable to notify start");
		}
	}

	public void showAlbum(Content album) {
		// Skips reloading when an album with the same uuid is already shown, while null always
		// goes through and hides the main layout. Showing uuid 7 twice reloads only once.
		if ((album == null) || ((this.album == null) || (!this.album.getUuid().equals(album.getUuid()))))
			setAlbum(album);
		else
			return;

		updateHeader();
	}

	public void onPlaybackStopped(Intent intent) {
		try {
			PlayListService playListService = PlayListService.getInstance();
			if (playListService.getCurrentPlayList().isChanged()
					&& playListService.getCurrentPlayList().getName().equals(String.valueOf(album.getUuid()))) {
				int index = intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1);
				updateTrackState("STATE_STOP", index);
			} else {
				getTrackAdapter().stopTracksExcept(null);
			}
		} catch (Exception ex) {
			log.error("unable to notify stop");
		}
	}

	public void onPlaybackUpdated(Intent intent) {
		try {
			PlayListService playListService = PlayListService.getInstance();
			if (playListService.getCurrentPlayList().isChanged()
					&& playListService.getCurrentPlayList().getName().equals(String.valueOf(album.getUuid()))) {
				// When POSITION is missing it defaults to 0, so a non-playing update then maps to
				// STATE_STOP.
				int position = intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0);
				boolean isPlaying = intent.getBooleanExtra("net.melsafen.jhub.jmediahub.IS_PLAYING", false);

				int index = intent.getIntExtra("net.melsafen.jhub.jmediahub.TRACK_INDEX", -1);

				// Playing maps to STATE_PLAY. Not playing with position above 0 maps to
				// STATE_PAUSE, and position 0 to STATE_STOP. isPlaying=false, position=1200 gives
				// STATE_PAUSE.
				String state = isPlaying
						? "STATE_PLAY"
						: (position > 0) ? "STATE_PAUSE" : "STATE_STOP";

				updateTrackState(state, index);
			} else {
				getTrackAdapter().stopTracksExcept(null);
			}
		} catch (Exception ex) {
			log.error("unable to notify update");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The layout manager is set here, while the adapter only arrives with loadTracks.
		RecyclerView trackList = (RecyclerView) findViewCached(R.id.track_list);
		trackList.setLayoutManager(new LinearLayoutManager(getContext()));

		// The add-all and select-all controls are looked up in the host activity's views and
		// hidden.
		getActivity().findViewById(R.id.btn_add_all).setVisibility(View.GONE);
		((CheckedTextView) getActivity().findViewById(R.id.check_select_all)).setVisibility(View.GONE);

		updateSelectionState();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.jm_album_activity, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		Intent startIntent = new Intent(getActivity(), PlaybackService.class);
		startIntent.setAction("net.melsafen.jhub.jmediahub.STATUS");
		getActivity().startService(startIntent);
	}

	public void clearAlbum() {
		showAlbum(null);
	}

	protected TrackAdapter getTrackAdapter() {
		// Null until loadTracks has set an adapter.
		return (TrackAdapter) getTrackList().getAdapter();
	}

	protected RecyclerView getTrackList() {
		return (RecyclerView) findViewCached(R.id.track_list);
	}

	public void loadTracks() {
		RecyclerView trackList = (RecyclerView) findViewCached(R.id.track_list);
		// A track whose check throws a RuntimeAppException is skipped; the remaining tracks are
		// still added.
		List<Track> tracks = MediaService.getInstance().getTracks(album);
		List<PlaybackRequest> pbRequests = new ArrayList<>();
		MediaService mediaService = MediaService.getInstance();
		for (Track track : tracks) {
			try {
				pbRequests.add(new PlaybackRequest(track, mediaService.isTrackFileCached(track)));
			} catch (RuntimeAppException e) {
				// do not add playback request
			}
		}
		// Every load installs a new adapter, so the previous PlaybackRequest objects and their
		// states are discarded.
		trackList.setAdapter(new TrackAdapter(pbRequests));
	}

	public void loadCover() {
		Cover cover = MediaService.getInstance().getCover(album);
		AppCompatImageView imgView = (ThumbView) getActivity().findViewById(R.id.lyric_cover);
		// Clearing the image lets the tinted note background show when this album has no decodable
		// cover.
		imgView.setImageResource(0);
		try {
			imgView.setBackgroundDrawable(GeneralUtil.getTintedDrawable(
					R.drawable.ic_music_note_black, R.color.gray_200));
			if (cover != null) {
				byte[] iconData = cover.getIconData();
				if (iconData != null) {
					// decodeStream returns null for undecodable bytes, which leaves the
					// placeholder background visible; any Throwable, including OutOfMemoryError,
					// is only logged.
					Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(iconData));
					imgView.setImageBitmap(bitmap);
				}
			}
		} catch (Throwable th) {
			log.error(th.getMessage());
		}
	}
}
