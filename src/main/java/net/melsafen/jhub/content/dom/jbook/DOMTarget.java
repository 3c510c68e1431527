/*
 * Target node under database, holding its lang and dir attributes.
 */
package net.melsafen.jhub.content.dom.jbook;

import net.melsafen.jhub.content.dom.DOMJGeneric;

public class DOMTarget extends DOMJGeneric {

	public String lang;
	public String dir;
}
