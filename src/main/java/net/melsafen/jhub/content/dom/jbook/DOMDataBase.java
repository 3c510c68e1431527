/*
 * Database node under jbook: a path attribute plus source and target children.
 */
package net.melsafen.jhub.content.dom.jbook;

import net.melsafen.jhub.content.dom.DOMJGeneric;

public class DOMDataBase extends DOMJGeneric {
	
	public String path;
	public DOMSoruce domSoruce;
	public DOMTarget domTarget;
}
