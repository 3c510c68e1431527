/*
 * Reuses EqualizerFragmentActivity unchanged, adding no members or overrides.
 */
package net.melsafen.jhub.jmedia.activity;

public class ABookEqualizerFragmentActivity extends EqualizerFragmentActivity {
}
