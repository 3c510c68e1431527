/*
 * Title node under identification, holding its value and lang attributes.
 */
package net.melsafen.jhub.content.dom;

public class DOMTitle extends DOMJGeneric {
	
	public String value;
	public String lang;

}
