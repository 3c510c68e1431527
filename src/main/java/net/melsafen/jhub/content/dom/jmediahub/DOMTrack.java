/*
 * Plain data holder for one track: author, title, type, size, duration, an external flag and its
 * subtitles.
 */
package net.melsafen.jhub.content.dom.jmediahub;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.content.dom.DOMAuthor;
import net.melsafen.jhub.content.dom.DOMJGeneric;

public class DOMTrack extends DOMJGeneric {

	/**
	 * Boxed fields such as uuid, size and duration stay null until assigned, which lets a reader
	 * tell "not given" apart from zero.
	 */
	public Long uuid;
	public boolean external;
	public DOMAuthor domAuthor;
	public String title;
	public String type;
	public Long size;
	public Integer duration;
	public List<DOMSubtitle> domSubtitles = new ArrayList<DOMSubtitle>();
}
