/*
 * Adds nothing to IntroActivity except the TrackedName value BookIntro.
 */
package net.melsafen.jhub.jstore.activity;

import app.track.TrackedName;

@TrackedName("BookIntro")
public class BookIntroShopActivity extends IntroActivity {

}
