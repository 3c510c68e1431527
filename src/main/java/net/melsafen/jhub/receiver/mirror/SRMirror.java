/*
 * Inherits all behaviour from ScreenReceiver unchanged and adds no members of its own.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.receiver.ScreenReceiver;

public class SRMirror extends ScreenReceiver {

}
