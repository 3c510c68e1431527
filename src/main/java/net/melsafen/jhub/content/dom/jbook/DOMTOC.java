/*
 * Table of contents: top-level chapters from the parser, plus the two flat lists flatternChpters
 * builds.
 */
package net.melsafen.jhub.content.dom.jbook;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.content.dom.DOMJGeneric;

public class DOMTOC extends DOMJGeneric {

	public List<DOMChapter> domChapters;
	public List<DOMChapter> flaternPathChapters;
	public List<DOMChapter> flaternChapters;
	
	public DOMTOC() {
		domChapters = new ArrayList<DOMChapter>();
		flaternPathChapters = new ArrayList<DOMChapter>();
		flaternChapters = new ArrayList<DOMChapter>();
	}
	
	/**
	 * A chapter with a path joins both lists and its children are not visited; one without joins
	 * flaternChapters and its children follow at indent + 1, so [A(B, C), D] from 0, with only A
	 * pathless, gives A0 B1 C1 D0.
	 */
	public void flatternChpters(List<DOMChapter> chapters, int indent) {
		for (DOMChapter domChapter : chapters) {
			String path = domChapter.path;
			domChapter.indent = indent;
			if (path != null) {
				flaternPathChapters.add(domChapter);
				flaternChapters.add(domChapter);
			} else {
				flaternChapters.add(domChapter);
				flatternChpters(domChapter.domChapters, indent + 1);
			}
		}
	}
	
}
