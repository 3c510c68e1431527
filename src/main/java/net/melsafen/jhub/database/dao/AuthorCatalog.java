/*
 * Binds the generic OrmLiteCatalog for Author rows to the shared DbHelper, which getHelper fetches
 * from OpenHelperManager with the application context; it adds no queries.
 */
package net.melsafen.jhub.database.dao;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import app.db.OrmLiteCatalog;
import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.database.DbHelper;

public class AuthorCatalog extends OrmLiteCatalog<Author> {

	static TagLogger log = LoggerFactory.getInstance().getLogger("AuthorCatalog");

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}
}
