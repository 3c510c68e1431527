/*
 * Author node of a jbook file, holding one DOMName per nested name element.
 */
package net.melsafen.jhub.content.dom;

import java.util.ArrayList;
import java.util.List;

public class DOMAuthor extends DOMJGeneric {
	
	public List<DOMName> domNames;
	
	public DOMAuthor() {
		domNames = new ArrayList<DOMName>();
	}

}
