/*
 * Empty subclass of IntroActivity, adding only the "AudioBookIntro" tracked name.
 */
package net.melsafen.jhub.jstore.activity;

import app.track.TrackedName;

@TrackedName("AudioBookIntro")
public class AudioBookIntroShopActivity extends IntroActivity {
}
