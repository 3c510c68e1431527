/*
 * Holds, as a lazily created singleton, the audio and video options read from the selector given
 * to loadTracks, and applies a chosen one as an override. loadTracks must run first: it keeps the
 * selector and rebuilds both lists, which selectAudio and selectVideo then act on through
 * applyOverride. Audio tracks are always listed, but video tracks only when supported. Both lists
 * are sorted largest format value first, and reset clears lists and selections.
 */
package net.melsafen.jhub.jstore.player;

import b.b.a.a.t0.c0;
import b.b.a.a.t0.d0;
import b.b.a.a.v0.c_2;
import b.b.a.a.v0.e_2;

import app.log.LoggerFactory;

import com.google.android.exoplayer2.ui.f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melsafen.jhub.JHubApp;

public class QualityManager {

	private static QualityManager instance;

	private c_2 trackSelector;

	private List<TrackQuality> videoOptions;
	private List<TrackQuality> audioOptions;
	
	private TrackQuality selectedVideo;
	private TrackQuality selectedAudio;

	private static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("DashQualityManager");

	/**
	 * Reverses TrackQuality's natural order, so Collections.sort puts the larger value first; for
	 * example, values 480, 1080 and 720 sort to 1080, 720, 480.
	 */
	public class QualityComparator implements Comparator<TrackQuality> {

		@Override
		public int compare(TrackQuality object1, TrackQuality object2) {
			return object2.compareTo(object1);
		}
	}
	
	public static QualityManager getInstance() {
		if (instance == null) {
			instance = new QualityManager();
		}
		return instance;
	}

	/**
	 * Applies the override to the first renderer that has a non-empty group list and a type equal
	 * to rendererIndex, then stops. The parameter is compared with the renderer type, not with the
	 * loop index i. A null trackQuality takes the else branch, and no selection is built.
	 */
	private void applyOverride(int rendererIndex, TrackQuality trackQuality) {
		e_2.a_2 mappedTrackInfo = trackSelector.c();
		
		// With no mapping yet, a selection made through selectAudio or selectVideo is stored but
		// not applied.
		if (mappedTrackInfo == null) {
			// Nothing to do.
			return;
		}

		for (int i = 0; i < mappedTrackInfo.a(); i++) {
			d0 trackGroups = mappedTrackInfo.b(i);
			if (trackGroups.a != 0 && mappedTrackInfo.a(i) == rendererIndex) {
				// Update the selection override for the renderer.
				c_2.e_2 trackSelectionOverridesBuilder = trackSelector.d();
				trackSelectionOverridesBuilder.a(i, false);
				if (trackQuality != null) {
					trackSelectionOverridesBuilder.a(i, trackGroups, trackQuality.getSelection());
				} else {
					trackSelectionOverridesBuilder.a(i);
				}
				trackSelector.a(trackSelectionOverridesBuilder);
				return;
			}
		}
	}

	public List<TrackQuality> getAudioOptions() {
		return audioOptions;
	}

	/**
	 * Call this again whenever the mapping may have changed. The selector is kept for later
	 * applyOverride calls even when the mapping is null and reset runs.
	 */
	public void loadTracks(c_2 selector) {

		trackSelector = selector;
		e_2.a_2 mappedTrackInfo = trackSelector.c();
		
		if (mappedTrackInfo == null) {
			reset();
			return;
		}

		videoOptions = new ArrayList<TrackQuality>();
		audioOptions = new ArrayList<TrackQuality>();

		// Used only to format debug lines for tracks the renderer does not support.
		f formatter = new com.google.android.exoplayer2.ui.b_2(JHubApp.me.getResources());

		for (int i = 0; i < mappedTrackInfo.a(); i++) {
			d0 trackGroups = mappedTrackInfo.b(i);
			if (trackGroups.a == 0) {
				continue;
			}

			int trackType = mappedTrackInfo.a(i);
			switch (trackType) {
			case 1: // audio
				// Every audio track is listed, supported or not, and unsupported ones are logged
				// as well.
				for (int groupIndex = 0; groupIndex < trackGroups.a; groupIndex++) {
					c0 group = trackGroups.a(groupIndex);
					for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
						// The (groupIndex, trackIndex) pair is what applyOverride later hands back
						// with the same renderer's groups, so it must index into that renderer's
						// trackGroups.
						audioOptions.add(new TrackQuality(new c_2.f(groupIndex, trackIndex), group.a(trackIndex)));
						// 4: format supported by the renderer
						if (mappedTrackInfo.a(i, groupIndex, trackIndex) != 4) {
							log.debug("UnSupport Audio Quality: " + formatter.a(group.a(trackIndex)) + " : " + mappedTrackInfo.a(i, groupIndex, trackIndex));
						}
					}
				}
				break;
			case 2: // video
				for (int groupIndex = 0; groupIndex < trackGroups.a; groupIndex++) {
					c0 group = trackGroups.a(groupIndex);
					for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
						// Only supported video tracks become options; the rest are logged and
						// skipped.
						if (mappedTrackInfo.a(i, groupIndex, trackIndex) == 4) {
							videoOptions.add(new TrackQuality(new c_2.f(groupIndex, trackIndex), group.a(trackIndex)));
						} else {
							log.debug("UnSupport Video Quality: " + formatter.a(group.a(trackIndex)) + " : " + mappedTrackInfo.a(i, groupIndex, trackIndex));
						}
					}
				}
				break;
			default:
				// Do nothing.
				break;
			}
		}

		// Sorting happens after all renderers are read, so tracks from several renderers of one
		// type end up merged into one descending list.
		Collections.sort(videoOptions, new QualityComparator());
		Collections.sort(audioOptions, new QualityComparator());
	}
	
	/**
	 * The choice is stored before the override, so getSelectedAudio returns it even when there is
	 * no mapping yet to apply it to.
	 */
	public void selectAudio(TrackQuality audio) {
		setSelectedAudio(audio);
		applyOverride(1, audio);
	}

	public TrackQuality getSelectedAudio() {
		return selectedAudio;
	}

	public void selectVideo(TrackQuality video) {
		setSelectedVideo(video);
		applyOverride(2, video);
	}

	public TrackQuality getSelectedVideo() {
		return selectedVideo;
	}

	public void setSelectedAudio(TrackQuality selectedAudio) {
		this.selectedAudio = selectedAudio;
	}

	public List<TrackQuality> getVideoOptions() {
		return videoOptions;
	}

	public void setSelectedVideo(TrackQuality selectedVideo) {
		this.selectedVideo = selectedVideo;
	}
	
	/**
	 * Leaves trackSelector in place. The lists become empty rather than null, so getters never
	 * return null after this.
	 */
	public void reset() {
		videoOptions = new ArrayList<TrackQuality>();
		audioOptions = new ArrayList<TrackQuality>();
		selectedVideo = null;
		selectedAudio = null;
	}

}
