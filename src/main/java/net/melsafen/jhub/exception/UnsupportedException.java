/*
 * A JHubException subtype with only the implicit no-argument constructor and no message.
 */
package net.melsafen.jhub.exception;

public class UnsupportedException extends JHubException {
}
