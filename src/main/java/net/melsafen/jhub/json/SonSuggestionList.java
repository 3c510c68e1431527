/*
 * Wraps a list of suggestions together with SonSuccess's fields.
 */
package net.melsafen.jhub.json;

import java.util.ArrayList;
import java.util.List;

public class SonSuggestionList extends SonSuccess {
	/**
	 * Starts as an empty list instead of null.
	 */
	List<SonSuggestion> sonSuggestions=new ArrayList<>();
	public List<SonSuggestion> getSonSuggestions() {
		return sonSuggestions;
	}
	public void setSonSuggestions(List<SonSuggestion> sonSuggestions) {
		this.sonSuggestions = sonSuggestions;
	}
}
