/*
 * Declares no members; all behaviour comes from BookNContentActivity unchanged.
 */
package net.melsafen.jhub.jstore.activity;

public class MagazineNContentActivity extends BookNContentActivity {
}
