/*
 * Shows one playlist as a vertical list of PlaybackState rows, each with a play or pause icon and
 * an edit panel for delete and move. The playlist index comes from the fragment arguments; on
 * resume the adapter is rebuilt from PlayListService, and a STATUS action is sent to
 * PlaybackService. The onPlayback* methods take intents with TRACK_INDEX, POSITION and IS_PLAYING
 * extras and change row state only when the service's current playlist index equals this
 * fragment's position; otherwise they stop every row. A long press puts one row into EDIT mode,
 * the edit buttons change the playlist through PlayListService, and onPause saves it.
 */
package net.melsafen.jhub.jmedia.fragment;


import net.melsafen.jhub.viewholders.BaseHolder;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.service.PlayListService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.util.GeneralUtil;
@TrackedName("PlayList2")
public class PlayListFragment extends BaseFragment {
	private LoggerFactory.TagLogger logger = LoggerFactory.getInstance()
			.getLogger("PlayListFragment2");
	protected RecyclerView recyclerView;

	/**
	 * The position goes into the arguments through createArguments and the playlist index under
	 * "playListIndex"; getPosition is what is compared with the service's current playlist,
	 * getPlaylistIndex picks the items.
	 */
	public static PlayListFragment newInstance(int position, int playlistIndex) {
		PlayListFragment fragment = new PlayListFragment();
		Bundle arguments = createArguments(position);
		arguments.putInt("playListIndex", playlistIndex);
		fragment.setArguments(arguments);

		return fragment;
	}

	private void initViews() {
	}

	/**
	 * Rebinds every row, so mode and state changes made on the items become visible.
	 */
	private void resetSelection() {
		getAdapter().notifyDataSetChanged();
	}

	public int getPlaylistIndex() {
		return getArguments().getInt("playListIndex");
	}

	/**
	 * A new adapter is built on each call, and the empty-playlist notice is shown only when it has
	 * zero rows.
	 */
	private void refreshList() {
		recyclerView.setAdapter(new PlayListAdapter(PlayListService
				.getInstance().getPlaylistItems(getPlaylistIndex())));

		if (getAdapter().getItemCount() == 0) {
			getView().findViewById(R.id.linNotifEmptyPlaylist).setVisibility(
					View.VISIBLE);
		} else {
			getView().findViewById(R.id.linNotifEmptyPlaylist).setVisibility(
					View.GONE);
		}
	}

	/**
	 * 
	 * playback actions
	 * 
	 * @param intent
	 */

	public void onPlaybackPaused(Intent intent) {
		try {
			// Exceptions, for example with no adapter yet or a track index outside the list, are
			// logged and dropped.
			if (PlayListService.getInstance().getCurrentPlaylistIndex() == this.getPosition()) {
				int position = intent.getIntExtra(
						"net.melsafen.jhub.jmediahub.POSITION", 0);
				int trackIndex = intent.getIntExtra(
						"net.melsafen.jhub.jmediahub.TRACK_INDEX", -1);
				updateTrackState("STATE_PAUSE", trackIndex);			
			}else {
				getAdapter().stopOthers(null);
			}
		} catch (Exception e) {
			logger.error("unable to notify pause");
		}
	}

	/**
	 * First stops every non-stopped row other than trackIndex, then sets the state and refreshes
	 * the icon only if that row is on screen; off-screen rows show it when bound. E.g. row 1
	 * playing, pause for track 2: row 1 becomes STATE_STOP, row 2 STATE_PAUSE. With -1 no index
	 * equals it, so every playing row stops.
	 */
	public void updateTrackState(String state, int trackIndex) {
		getAdapter().stopOthers(trackIndex);
		if (trackIndex != -1) {
			PlaybackState playState = getAdapter().getItem(trackIndex);
			playState.setState(state);

			PlayListItemViewHolder holder = (PlayListItemViewHolder) recyclerView
					.findViewHolderForAdapterPosition(trackIndex);
			if (holder != null) {
				holder.updateStateIcon();
			}
		}
	}

	public void onPlaybackStarted(Intent intent) {
		try {
			if (PlayListService.getInstance().getCurrentPlaylistIndex() == this.getPosition()) {
				int trackIndex = intent.getIntExtra(
						"net.melsafen.jhub.jmediahub.TRACK_INDEX", -1);
				updateTrackState("STATE_PLAY", trackIndex);
			}else {
				getAdapter().stopOthers(null);
			}
		} catch (Exception e) {
			logger.error("unable to notify start");
		}
	}

	public void onPlaybackStopped(Intent intent) {
		try {
			if (PlayListService.getInstance().getCurrentPlaylistIndex() == this.getPosition()) {
				int trackIndex = intent.getIntExtra(
						"net.melsafen.jhub.jmediahub.TRACK_INDEX", -1);
				updateTrackState("STATE_STOP", trackIndex);
			}else {
				getAdapter().stopOthers(null);
			}
		} catch (Exception e) {
			logger.error("unable to notify stop");
		}
	}

	public void onPlaybackUpdated(Intent intent) {
		try {
			if (PlayListService.getInstance().getCurrentPlaylistIndex() == this.getPosition()) {
				int position = intent.getIntExtra(
						"net.melsafen.jhub.jmediahub.POSITION", 0);
				int trackIndex = intent.getIntExtra(
						"net.melsafen.jhub.jmediahub.TRACK_INDEX", -1);

				boolean isPlaying = intent.getBooleanExtra(
						"net.melsafen.jhub.jmediahub.IS_PLAYING", false);

				// Not playing with a POSITION above 0 counts as paused, e.g. 12000 gives
				// STATE_PAUSE, while 0 gives STATE_STOP.
				updateTrackState(
						isPlaying ? "STATE_PLAY"
								: (position > 0 ? "STATE_PAUSE"
										: "STATE_STOP"), trackIndex);
			}else {
				getAdapter().stopOthers(null);
			}
		} catch (Exception e) {
			logger.error("unable to notify update");
		}
	}

	@Override
	public boolean isRefreshing() {
		// Edit positions are taken before the reset, so this reports whether any row was in edit
		// mode and, as a side effect, returns all rows to NORMAL.
		List<Integer> editingPositions = getAdapter().getEditingPositions();
		getAdapter().resetOthers(null);
		return (editingPositions.size() != 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.jm_playlist_fragment, container,
				false);
		recyclerView = (RecyclerView) root.findViewById(R.id.play_list);
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(
				getContext(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		return root;
	}

	@Override
	public void onPause() {
		resetSelection();
		super.onPause();
		// The playlist is saved only when the service still has one at this index.
		if (PlayListService.getInstance().getPlaylist(getPlaylistIndex())!=null ) {
			PlayListService.getInstance().savePlaylist(getPlaylistIndex());
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshList();
		Intent intent = new Intent(getActivity(), PlaybackService.class);
		// The STATUS action is sent so PlaybackService can report its current state after the list
		// is rebuilt.
		intent.setAction("net.melsafen.jhub.jmediahub.STATUS");
		getActivity().startService(intent);		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initViews();
	}

	public PlayListAdapter getAdapter() {
		return (PlayListAdapter) recyclerView.getAdapter();
	}

	public class PlayListAdapter extends RecyclerView.Adapter<PlayListItemViewHolder> {

		/**
		 * The empty list is replaced by the one given to the constructor.
		 */
		List<PlaybackState> items = new ArrayList<>();

		private PlaybackState getItem(int position) {
			return items.get(position);
		}

		public PlayListAdapter(List<PlaybackState> items) {
			this.items = items;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * With null every row that is not stopped is set to STATE_STOP; otherwise that one index
		 * is spared. Positions are collected before any state changes.
		 */
		public void stopOthers(Integer trackIndex) {
			for (Integer i : getPlayingPositions()) {
				if (trackIndex == null || !trackIndex.equals(i)) {
					PlaybackState playState = getItem(i);
					playState.setState("STATE_STOP");
					notifyItemChanged(i);
				}
			}
		}

		@Override
		public void onBindViewHolder(PlayListItemViewHolder holder,
				int position) {
			holder.bind(getItem(position), position);
		}

		@Override
		public PlayListItemViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.jm_row_playlist_items, parent, false);

			PlayListItemViewHolder itemViewHolder = new PlayListItemViewHolder(
					view);

			return itemViewHolder;
		}

		public void resetOthers(Integer exception) {
			for (Integer i : getEditingPositions()) {
				if (exception == null || !exception.equals(i)) {
					PlaybackState playState = getItem(i);
					playState.setMode("NORMAL");
					notifyItemChanged(i);
				}
			}
		}

		/**
		 * Any state other than "STATE_STOP", including null, counts as playing.
		 */
		public List<Integer> getPlayingPositions() {
			List<Integer> in = new ArrayList<Integer>();
			for (int i = 0; i < getItemCount(); i++) {
				if (!"STATE_STOP".equals(getItem(i).getState()))
					in.add(i);
			}
			return in;
		}

		/**
		 * Any mode other than "NORMAL" counts as editing.
		 */
		public List<Integer> getEditingPositions() {
			List<Integer> in = new ArrayList<Integer>();
			for (int i = 0; i < getItemCount(); i++) {
				if (!"NORMAL".equals(getItem(i).getMode())) {
					in.add(i);
					logger.info("position000: " + i);
				}
			}
			return in;
		}
	}

	/**
	 * The position saved in bind is what the edit buttons and clicks pass to PlayListService.
	 */
	protected class PlayListItemViewHolder extends BaseHolder implements
			View.OnClickListener, View.OnLongClickListener {
		private TextView nameView;
		private TextView timeView;
		private PlaybackState track;
		private int position;
		private ImageView stateIcon;
		private View editPanel;
		private ImageButton deleteButton;
		private ImageButton moveUpButton;
		private ImageButton moveDownButton;

		/**
		 * States other than play and pause hide the icon.
		 */
		private void updateStateIcon() {
			switch (track.getState()) {
			case "STATE_PLAY":
				stateIcon.setVisibility(View.VISIBLE);
				stateIcon.setImageResource(R.drawable.ic_play_arrow_black_36dp);
				break;
			case "STATE_PAUSE":
				stateIcon.setVisibility(View.VISIBLE);
				stateIcon.setImageResource(R.drawable.ic_pause_black_36dp);
				break;
			case "STATE_STOP":
			default:
				stateIcon.setVisibility(View.GONE);
				break;
			}
		}

		public PlayListItemViewHolder(View itemView) {
			super(itemView);
			this.rootView = itemView;
			nameView = (TextView) itemView.findViewById(R.id.plitem_row_name);
			timeView = (TextView) itemView.findViewById(R.id.plitem_row_time);
			stateIcon = (ImageView) itemView.findViewById(R.id.plitem_row_state);

			// setup edit panel
			editPanel = itemView.findViewById(R.id.pnlEdit);
			deleteButton = (ImageButton) editPanel.findViewById(R.id.btnDelete);
			moveUpButton = (ImageButton) editPanel.findViewById(R.id.btnMoveUp);
			moveDownButton = (ImageButton) editPanel.findViewById(R.id.btnMoveDown);

			itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
			itemView.findViewById(R.id.cardSelector)
					.setOnLongClickListener(this);

			// setup edit panel event handlers
			// deleteButton
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					synchronized (recyclerView) {
						synchronized (getAdapter()) {
							logger.info("position" + position);

							// The row is removed through PlayListService; the empty notice is then
							// set from the service's item list, and every row is rebound.
							PlayListService.getInstance().removeItem(getPlaylistIndex(), position, true);
							if (PlayListService.getInstance().getPlaylist(getPlaylistIndex()) != null) {
								if (PlayListService.getInstance()
										.getPlaylistItems(getPlaylistIndex()).isEmpty()) {
									getView()
											.findViewById(
													R.id.linNotifEmptyPlaylist)
											.setVisibility(View.VISIBLE);
								} else {
									getView()
											.findViewById(
													R.id.linNotifEmptyPlaylist)
											.setVisibility(View.GONE);
								}

								resetSelection();
							}
						}
					}
				}
			});

			// moveDownButton
			moveDownButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logger.info("editRowPosition0" + position);
					PlayListService.getInstance().moveItemDown(getPlaylistIndex(), position);
					logger.info("editRowPosition1" + position);
					// The EDIT mode goes to the item now at position + 1, so the panel follows the
					// moved row; on the last row, e.g. position 3 of 4, this row leaves edit mode.
					int positionDown = position + 1;
					if (positionDown < getAdapter().getItemCount())
						getAdapter().getItem(positionDown).setMode(
								"EDIT");
					else
						getAdapter().getItem(position).setMode(
								"NORMAL");
					resetSelection();
				}
			});

			// moveUpButton
			moveUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					logger.info("editRowPosition0" + position);
					PlayListService.getInstance().moveItemUp(getPlaylistIndex(), position);
					logger.info("editRowPosition1" + position);
					// At the first row, position 0, the row leaves edit mode; otherwise the item
					// now at position - 1 gets EDIT.
					int positionUp = position - 1;
					if (positionUp >= 0)
						getAdapter().getItem(positionUp).setMode(
								"EDIT");
					else
						getAdapter().getItem(position).setMode(
								"NORMAL");
					resetSelection();

				}
			});
		}

		public void bind(PlaybackState fi, int position) {
			track = fi;
			this.position = position;

			String sourcePath;
			// Paths longer than 20 characters are cut to the first 20 plus "...", e.g. a
			// 30-character path shows 20 characters and the dots.
			if (track.getSourcePath().length() > 20) {
				sourcePath = track.getSourcePath().substring(
						0,
						Math.min(track.getSourcePath().length() - 0,
								20))
						+ "...";
			} else {
				sourcePath = track.getSourcePath();
			}
			nameView.setText(sourcePath + " - " + track.getContentKey());
			// The time label is getErrorCode's value, taken as an int, passed to formatDuration
			// and shown in Persian digits.
			timeView.setText(DeviceUtils.toPersianDigits(GeneralUtil
					.formatDuration((long) track.getErrorCode().intValue())));

			updateStateIcon();

			// A mode other than these two leaves the panel as the previous bind set it.
			switch (track.getMode()) {
			case "NORMAL":
				editPanel.setVisibility(View.GONE);
				break;
			case "EDIT":
				editPanel.setVisibility(View.VISIBLE);
				break;
			}

		}

		@Override
		public void onClick(View v) {
			logger.info("onClick... " + position);

			// Editing rows are read before the reset: a click on a row that was in edit mode only
			// ends editing, while any other click also starts playback.
			List<Integer> in = getAdapter().getEditingPositions();

			getAdapter().resetOthers(null); // reset selections
			if (!in.isEmpty() && in.indexOf(position) != -1)
				return;

			Intent intent = new Intent(getActivity(), PlaybackService.class);
			// The service gets this fragment's position and the row index; PLAYCURRENT then asks
			// PlaybackService to play that track.
			PlayListService.getInstance().setCurrentPlayList(getPosition(), position);
			intent.setAction("net.melsafen.jhub.jmediahub.PLAYCURRENT");
			getActivity().startService(intent);
		}

		@Override
		public boolean onLongClick(View view) {
			logger.info("onLongClick... " + position);
			// Other rows leave edit mode before this one enters it, so at most one panel shows;
			// returning true stops a click from following.
			getAdapter().resetOthers(null); // reset selections
			track.setMode("EDIT");
			getAdapter().notifyItemChanged(position);
			return true;
		}
	}
}
