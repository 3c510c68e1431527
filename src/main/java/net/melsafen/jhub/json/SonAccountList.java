/*
 * Wraps a list of SonAccount objects in a class that extends SonSuccess.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonAccountList extends SonSuccess {

	private List<SonAccount> accounts;

	public List<SonAccount> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<SonAccount> accounts) {
		this.accounts = accounts;
	}

}
