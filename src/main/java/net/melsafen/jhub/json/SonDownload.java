/*
 * Carries a single downloadTicket string on top of SonSuccess; it stays null until set.
 */
package net.melsafen.jhub.json;

public class SonDownload extends SonSuccess {

	private String downloadTicket;

	public String getDownloadTicket() {
		return downloadTicket;
	}

	public void setDownloadTicket(String downloadTicket) {
		this.downloadTicket = downloadTicket;
	}

}
