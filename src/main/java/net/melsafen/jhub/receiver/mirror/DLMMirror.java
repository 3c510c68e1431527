/*
 * Inherits all behaviour from DownloadScheduleReceiver unchanged and adds no members of its own.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;

public class DLMMirror extends DownloadScheduleReceiver {
}
