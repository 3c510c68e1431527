/*
 * Movie intro screen that reuses IntroActivity as is, tracked as MovieIntro.
 */
package net.melsafen.jhub.jstore.activity;

import app.track.TrackedName;

@TrackedName("MovieIntro")
public class MovieIntroShopActivity extends IntroActivity {

}
