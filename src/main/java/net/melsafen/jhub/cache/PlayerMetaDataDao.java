/*
 * Finds and deletes player metadata rows by their PMD_UUID column through ORMLite with the app's
 * DbHelper, each method releasing the helper in finally to match its getHelper call.
 */
package net.melsafen.jhub.cache;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import app.db.OrmLiteCatalog;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.database.DbHelper;
import net.melsafen.jhub.jstore.model.PlayerMetaData;

public class PlayerMetaDataDao extends OrmLiteCatalog<PlayerMetaData> {

	private static LoggerFactory.TagLogger log = LoggerFactory
			.getInstance().getLogger("PlayerMetaDataCatalog");

	public int deleteByUuid(Long uuid) {
		int delResult = 0;
		try {
			Dao<PlayerMetaData, Long> playerDataDao = DaoManager
					.createDao(getHelper().getConnectionSource(),
							PlayerMetaData.class);
			DeleteBuilder<PlayerMetaData, Long> deleteBuilder = playerDataDao
					.deleteBuilder();
			Where<PlayerMetaData, Long> where = deleteBuilder.where();
			where.eq("PMD_UUID", uuid);
			// Returns how many rows had this uuid, so more than one can be removed; 0 means none
			// matched or the delete failed.
			delResult = deleteBuilder.delete();

		} catch (SQLException e) {
			log.info("failed delete", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return delResult;
	}

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	public PlayerMetaData findByUuid(Long uuid) {
		try {
			Dao<PlayerMetaData, Long> playerDataDao = DaoManager
					.createDao(getHelper().getConnectionSource(),
							PlayerMetaData.class);
			QueryBuilder<PlayerMetaData, Long> queryBuilder = playerDataDao
					.queryBuilder();
			Where<PlayerMetaData, Long> where = queryBuilder.where();
			where.eq("PMD_UUID", uuid);
			List<PlayerMetaData> players = where.query();
			// No order is set, so when several rows share a uuid the one returned is whichever the
			// query lists first.
			if (players != null && players.size() > 0)
				return players.get(0);
		} catch (SQLException e) {
			log.error("failed findByUuid!", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		// Reached both when nothing matched and after a logged SQLException, so null does not tell
		// the two apart.
		return null;
	}
}
