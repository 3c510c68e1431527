/*
 * Clears and lists stored favourites (Fav) through ORMLite with the app's DbHelper; deleteAll
 * pairs its getHelper call with releaseHelper in finally.
 */
package net.melsafen.jhub.cache;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import app.db.OrmLiteCatalog;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.database.DbHelper;
import net.melsafen.jhub.jstore.model.Fav;

public class FavDao extends OrmLiteCatalog<Fav>{

	static LoggerFactory.TagLogger log = LoggerFactory
			.getInstance().getLogger("FavCatalog");


	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}
	

	public int deleteAll() {
		int delResult = 0;
		try {
			Dao<Fav, Long> favDao = DaoManager.createDao(
					getHelper().getConnectionSource(),
					Fav.class);

			// Delete all
			DeleteBuilder<Fav, Long> deleteBuilder = favDao
					.deleteBuilder();
			// With no where clause every favourite row is removed; the count returned is 0 when
			// the delete fails, since the exception is only logged.
			delResult = deleteBuilder.delete();

		} catch (SQLException e) {
			log.info("failed deleteing favs", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return delResult;
	}

    public List<Fav> findAll() {
        // Delegates to the inherited findAll for the Fav table.
        return findAll(Fav.class);
    }
}
