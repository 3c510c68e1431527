/*
 * Source node under database, holding its lang and dir attributes.
 */
package net.melsafen.jhub.content.dom.jbook;

import net.melsafen.jhub.content.dom.DOMJGeneric;

public class DOMSoruce extends DOMJGeneric {

	public String lang;
	public String dir;
}
