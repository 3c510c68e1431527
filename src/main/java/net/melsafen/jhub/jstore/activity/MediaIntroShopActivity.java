package net.melsafen.jhub.jstore.activity;

/**
 * Adds no behaviour of its own; everything comes from BaseShopActivity.
 */
public class MediaIntroShopActivity extends BaseShopActivity {
}
