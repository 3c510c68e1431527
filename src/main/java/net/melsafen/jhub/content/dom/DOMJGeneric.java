/*
 * Base of all jbook nodes: an Entity that reports a null id and ignores setId.
 */
package net.melsafen.jhub.content.dom;

import app.db.model.Entity;

public class DOMJGeneric implements Entity {

	public Long getId() {
		return null;
	}

	public void setId(Long id) {

	}

}
