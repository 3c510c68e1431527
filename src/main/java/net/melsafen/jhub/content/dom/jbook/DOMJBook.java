/*
 * Root node of a parsed jbook file, holding its version attribute and its catagory, database,
 * identification and toc children; any child element that is absent leaves its field null.
 */
package net.melsafen.jhub.content.dom.jbook;

import net.melsafen.jhub.content.dom.DOMIdentification;
import net.melsafen.jhub.content.dom.DOMJGeneric;

public class DOMJBook extends DOMJGeneric {
	
	public int version;

	public DOMCatagory domCatagory;
	public DOMDataBase domDataBase;
	public DOMIdentification domIdentification;
	public DOMTOC domTOC;
	
	
	public DOMJBook() {

	}
	
}
