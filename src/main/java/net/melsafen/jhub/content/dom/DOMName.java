/*
 * Name node under an author, holding its value and post attributes.
 */
package net.melsafen.jhub.content.dom;

public class DOMName extends DOMJGeneric {
	
	public String value;
	public String post;

}
