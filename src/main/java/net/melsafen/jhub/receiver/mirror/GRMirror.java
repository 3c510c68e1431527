/*
 * Inherits all behaviour from GcmReceiver unchanged and adds no members of its own.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.receiver.GcmReceiver;

public class GRMirror extends GcmReceiver {

}
