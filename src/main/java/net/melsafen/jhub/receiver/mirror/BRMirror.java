/*
 * Inherits all behaviour from BootReceiver unchanged and adds no members of its own.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.receiver.BootReceiver;

public class BRMirror extends BootReceiver {

}
