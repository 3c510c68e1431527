/*
 * Adds nothing to SonSuccess; it carries only the inherited error and warning fields.
 */
package net.melsafen.jhub.json;

public class SonWordPress extends SonSuccess {
}
