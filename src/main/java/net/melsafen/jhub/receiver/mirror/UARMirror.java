/*
 * Inherits all behaviour from UpdateAlarmReceiver unchanged and adds no members of its own.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.receiver.UpdateAlarmReceiver;

public class UARMirror extends UpdateAlarmReceiver {

}
