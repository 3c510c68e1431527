/*
 * Subject node under catagory, holding its numeric id and its title.
 */
package net.melsafen.jhub.content.dom.jbook;

import net.melsafen.jhub.content.dom.DOMJGeneric;

public class DOMSubject extends DOMJGeneric {
	
	public int id;
	public String title;
}
