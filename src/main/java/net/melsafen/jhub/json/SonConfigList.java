/*
 * Carries a list of SonConfig objects together with a free-text comment string; both are stored
 * and returned by reference.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonConfigList extends SonSuccess {
	private List<SonConfig> configs;
	private String comment;

	public String getComment() {
		return comment;
	}

	public List<SonConfig> getConfigs() {
		return configs;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setConfigs(List<SonConfig> configs) {
		this.configs = configs;
	}
}
