/*
 * Empty interface with no members, usable only as a type tag.
 */
package net.melsafen.jhub.viewholders;

public interface Marker {
}
