/*
 * Empty subclass of IntroActivity, adding only the "AppIntro" tracked name.
 */
package net.melsafen.jhub.jstore.activity;

import app.track.TrackedName;

@TrackedName("AppIntro")
public class AppIntroShopActivity extends IntroActivity {
}
