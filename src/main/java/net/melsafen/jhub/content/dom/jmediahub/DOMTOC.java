/*
 * Table of contents that holds an album's tracks in a list, which starts empty rather than null.
 */
package net.melsafen.jhub.content.dom.jmediahub;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.content.dom.DOMJGeneric;

public class DOMTOC extends DOMJGeneric {
	/**
	 * Starts as an empty list, so callers can add tracks without a null check.
	 */
	public List<DOMTrack> domTracks = new ArrayList<DOMTrack>();
}
