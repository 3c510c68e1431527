/*
 * Reuses the local book list for magazines; the only difference is that the placeholder card opens
 * MagazineIntroShopActivity with the current theme name.
 */
package net.melsafen.jhub.jbook.activity;

import android.content.Intent;
import android.view.View;

import net.melsafen.jhub.jstore.activity.MagazineIntroShopActivity;
import net.melsafen.jhub.util.GeneralUtil;

public class MagazineListActivity extends BookListActivity {

	@Override
	protected void openIntroShop(View v) {
		Intent intent = new Intent(MagazineListActivity.this,
				MagazineIntroShopActivity.class);
		intent.putExtra("PARAM_THEME", theme.getThemeName());
		GeneralUtil.startActivityWithTransition(this, intent, v);
	}

}
