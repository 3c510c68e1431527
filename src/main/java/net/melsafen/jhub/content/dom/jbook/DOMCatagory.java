/*
 * Catagory node under jbook, collecting one DOMSubject per nested subject element in document
 * order.
 */
package net.melsafen.jhub.content.dom.jbook;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.content.dom.DOMJGeneric;

public class DOMCatagory extends DOMJGeneric {
	
	public List<DOMSubject> domSubjects;
	
	public DOMCatagory() {
		domSubjects = new ArrayList<DOMSubject>();
	}
	
	
}
