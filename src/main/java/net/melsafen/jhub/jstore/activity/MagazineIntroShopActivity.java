/*
 * Adds nothing to IntroActivity beyond the TrackedName value MagazineIntro.
 */
package net.melsafen.jhub.jstore.activity;

import app.track.TrackedName;

@TrackedName("MagazineIntro")
public class MagazineIntroShopActivity extends IntroActivity {
}
