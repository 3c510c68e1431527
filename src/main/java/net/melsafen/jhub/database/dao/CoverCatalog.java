/*
 * Binds the generic OrmLiteCatalog for Cover rows to the shared DbHelper, which getHelper fetches
 * from OpenHelperManager; it defines no queries.
 */
package net.melsafen.jhub.database.dao;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import app.db.OrmLiteCatalog;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.database.DbHelper;

public class CoverCatalog extends OrmLiteCatalog<Cover> {
	
	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}
	
}
