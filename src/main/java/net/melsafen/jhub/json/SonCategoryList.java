/*
 * Wraps a list of SonCategory objects, stored and returned as the same list reference.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonCategoryList extends SonSuccess {
	private List<SonCategory> categories;

	public List<SonCategory> getCategories() {
		return categories;
	}

	public void setCategories(List<SonCategory> categories) {
		this.categories = categories;
	}

}
