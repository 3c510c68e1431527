/*
 * Reads and clears the stored cloud message rows through ORMLite with the app's DbHelper. Each
 * method gets the helper, builds a DAO from its connection source, runs one statement and releases
 * the helper in finally, so each getHelper call is matched by one releaseHelper.
 */
package net.melsafen.jhub.cache;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import app.db.OrmLiteCatalog;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.database.DbHelper;
import net.melsafen.jhub.jstore.model.CloudMessageData;

public class CloudMessageDao extends OrmLiteCatalog<CloudMessageData>{

	static LoggerFactory.TagLogger log = LoggerFactory
			.getInstance().getLogger("CloudMessageDataCatalog");


	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		// OpenHelperManager counts each call, and the releaseHelper in the finally block of each
		// method undoes it.
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}
	

	public int deleteAll() {
		int delResult = 0;
		try {
			Dao<CloudMessageData, Long> cmDataDao = DaoManager
					.createDao(getHelper().getConnectionSource(),
							CloudMessageData.class);

			// Delete all
			DeleteBuilder<CloudMessageData, Long> deleteBuilder = cmDataDao
					.deleteBuilder();
			// A delete builder with no where clause removes every row; the count stays 0 when the
			// delete fails, since the exception is only logged.
			delResult = deleteBuilder.delete();

		} catch (SQLException e) {
			log.info("failed deleteing favs", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return delResult;
	}
	
	
	public List<CloudMessageData> findAllOrderedByTime() {
		try {
			Dao<CloudMessageData, Long> dao = DaoManager.createDao(
					getHelper().getConnectionSource(), CloudMessageData.class);
			QueryBuilder<CloudMessageData, Long> queryBuilder = dao
					.queryBuilder();
			// The second argument is ORMLite's ascending flag, so false sorts by CMD_ID from
			// highest to lowest.
			queryBuilder.orderBy("CMD_ID", false);

			List<CloudMessageData> cloudMessageDatas = queryBuilder.query();
			return cloudMessageDatas;
		} catch (Exception e) {
			log.error("findAllOrderedByTime failed", e);
			// Unlike deleteAll, a failure is logged and rethrown unchecked, so callers get an
			// exception rather than an empty or null result.
			throw new RuntimeException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}


}
