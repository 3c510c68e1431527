/*
 * Pairs a SonCategory with its parent. The two-argument constructor is the only one, so Java
 * supplies no no-argument constructor and each instance gets both values at creation.
 */
package net.melsafen.jhub.json;

public class SonCategoryWrapper extends SonSuccess {
	private SonCategory sonCategory;
	private SonCategory parent;

	public SonCategoryWrapper(SonCategory sonCategory, SonCategory parent) {
		this.sonCategory = sonCategory;
		this.parent = parent;
	}

	public SonCategory getParent() {
		return parent;
	}

	public SonCategory getSonCategory() {
		return sonCategory;
	}

	public void setParent(SonCategory parent) {
		this.parent = parent;
	}

	public void setSonCategory(SonCategory sonCategory) {
		this.sonCategory = sonCategory;
	}
}
