/*
 * Inherits all behaviour from ConnectivityReceiver unchanged and adds no members of its own.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.receiver.ConnectivityReceiver;

public class CMRMirror extends ConnectivityReceiver {

}
