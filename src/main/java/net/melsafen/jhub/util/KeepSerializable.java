/*
 * Marker interface; implementing it only makes a type Serializable.
 */
package net.melsafen.jhub.util;

import java.io.Serializable;

public interface KeepSerializable extends Serializable {
}
