/*
 * Carries a list of SonWiki entries on top of SonSuccess, stored by reference.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonWikiList extends SonSuccess {

	private List<SonWiki> wikiList;

	public List<SonWiki> getWikiList() {
		return wikiList;
	}

	public void setWikiList(List<SonWiki> wiki) {
		this.wikiList = wiki;
	}
}
