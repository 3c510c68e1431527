/*
 * Declares an empty interface with no methods or constants for implementers to provide.
 */
package net.melsafen.jhub.jstore.activity;

public interface ActivityMarker {

}
