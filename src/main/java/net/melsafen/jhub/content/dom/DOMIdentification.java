/*
 * Identification node of a jbook file: uuid and type attributes plus author, title and publish
 * children.
 */
package net.melsafen.jhub.content.dom;

public class DOMIdentification extends DOMJGeneric {

	public long uuid;
	public String type;
	
	public DOMAuthor domAuthor;
	public DOMTitle domTitle;
	public DOMPublish domPublish;
	
}
