package net.melsafen.jhub.jstore.activity;

/**
 * Adds no behaviour of its own; everything comes from IntroActivity.
 */
public class MediaIntroShopActivity extends IntroActivity {
}
