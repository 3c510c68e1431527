/*
 * Declares no fields or methods, so it carries no data.
 */
package net.melsafen.jhub.json;

public class SonPush {
}
