/*
 * Inherits all behaviour from PackageChangeReceiver unchanged and adds no members of its own.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.receiver.PackageChangeReceiver;

public class PCRMirror extends PackageChangeReceiver {

}
