/*
 * Plain data holder for one subtitle entry, which adds a locale string to the generic fields.
 */
package net.melsafen.jhub.content.dom.jmediahub;

import net.melsafen.jhub.content.dom.DOMJGeneric;

public class DOMSubtitle extends DOMJGeneric {
	public String locale;
}
