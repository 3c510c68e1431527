/*
 * Pairs a (group, track) selection with the format it points to. Natural order is ascending by the
 * formats' c field, which QualityComparator reverses.
 */
package net.melsafen.jhub.jstore.player;

import b.b.a.a.p;
import b.b.a.a.v0.c_2;

public class TrackQuality implements Comparable<Object> {

	private c_2.f selection;
	private p format;
	
	public TrackQuality(c_2.f selection, p format) {
		super();
		this.selection = selection;
		this.format = format;
	}
	
	public p getFormat() {
		return format;
	}
	
	public c_2.f getSelection() {
		return selection;
	}

	@Override
	public int compareTo(Object another) {
		// Subtracts the two c values. another must be a TrackQuality, or the cast throws
		// ClassCastException.
		return getFormat().c - ((TrackQuality)another).getFormat().c;
	}
	
}
