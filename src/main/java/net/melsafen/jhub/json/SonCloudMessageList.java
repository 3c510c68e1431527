/*
 * Wraps a list of SonCloudMessage objects, stored and returned as the same list reference.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonCloudMessageList extends SonSuccess {
	private List<SonCloudMessage> messages;

	public List<SonCloudMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<SonCloudMessage> messages) {
		this.messages = messages;
	}
}
