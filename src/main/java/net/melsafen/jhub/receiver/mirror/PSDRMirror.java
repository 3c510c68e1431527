/*
 * Declares an empty subclass that takes all of its behavior from BaseMirrorReceiver.
 */
package net.melsafen.jhub.receiver.mirror;

import net.melsafen.jhub.receiver.BaseMirrorReceiver;

public class PSDRMirror extends BaseMirrorReceiver {

}
