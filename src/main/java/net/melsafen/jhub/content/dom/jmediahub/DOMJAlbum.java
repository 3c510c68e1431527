/*
 * Plain data holder for one album: a table of contents, an identification block and a version
 * number, all set directly through public fields.
 */
package net.melsafen.jhub.content.dom.jmediahub;

import net.melsafen.jhub.content.dom.DOMIdentification;
import net.melsafen.jhub.content.dom.DOMJGeneric;

public class DOMJAlbum extends DOMJGeneric {

	public DOMTOC domTOC;
	public DOMIdentification domIdentification;
	public int version;

}
