/*
 * Table-of-contents entry with its title, path, icon and external attributes, nested child
 * chapters, and an indent depth that DOMTOC sets when flattening.
 */
package net.melsafen.jhub.content.dom.jbook;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.content.dom.DOMJGeneric;

public class DOMChapter extends DOMJGeneric {

	public String title;
	public String path;
	public String icon;
	public boolean external;
	public List<DOMChapter> domChapters;
	
	public int indent = 0;

	public DOMChapter() {
		domChapters = new ArrayList<DOMChapter>();
	}
	
	
}
