/*
 * Music intro screen that reuses IntroActivity as is, tracked as MusicIntro.
 */
package net.melsafen.jhub.jstore.activity;

import app.track.TrackedName;

@TrackedName("MusicIntro")
public class MusicIntroShopActivity extends IntroActivity {

}
