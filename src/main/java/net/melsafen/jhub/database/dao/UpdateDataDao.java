/*
 * Reads and maintains update records, the UpdateData rows of TBL_UPDATE_DATA, through ORMLite. The
 * builder and raw-query methods each take a DbHelper via getHelper, build a fresh Dao, and release
 * the helper in finally. The example-based lookups go through the inherited findByExample and
 * update instead. Failures in the builder and raw-query methods are logged and turned into 0 or
 * null rather than thrown, so callers must check for those values.
 */
package net.melsafen.jhub.database.dao;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.database.DbHelper;

import app.db.OrmLiteCatalog;
import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

public class UpdateDataDao extends OrmLiteCatalog<UpdateData> {
	static TagLogger log = LoggerFactory.getInstance().getLogger("UpdateDataCatalog");

	/**
	 * Deletes every row whose UPD_TIME differs from timestamp, unless that row is marked ignored,
	 * and returns the delete count. With timestamp 500, a row at 500 stays, a non-ignored row at
	 * 400 goes, and an ignored row at 400 stays. A failure also returns 0, so 0 cannot tell an
	 * error from nothing to delete.
	 */
	public int deleteStaleUpdates(long timestamp) {
		try {
			DeleteBuilder<UpdateData, ?> deleteBuilder = DaoManager
					.createDao(getHelper().getConnectionSource(), UpdateData.class).deleteBuilder();
			Where<UpdateData, ?> where = deleteBuilder.where();

			where.ne("UPD_TIME", timestamp).and().eq("UPD_IGNORED", false);

			return deleteBuilder.delete();
		} catch (Exception e) {
			log.error("failed cleanupUpdateData updatedata by timestamp!", e);
			return 0;
		} finally {
			// Each getHelper call raises OpenHelperManager's usage count, so this release is
			// needed on every path, including the exception path, or the count never drops back to
			// zero.
			OpenHelperManager.releaseHelper();
		}

	}

	/**
	 * Returns the shared DbHelper from OpenHelperManager, built against the application object
	 * JHubApp.me. Every call must be matched by one OpenHelperManager.releaseHelper().
	 */
	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {

		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	/**
	 * Builds an example object whose only set field is ignored and hands the matching to
	 * findByExample.
	 */
	public List<UpdateData> findByIgnored(boolean ignored) {
		UpdateData updatedata = new UpdateData();
		updatedata.setIgnored(ignored);
		return this.findByExample(updatedata);
	}

	/**
	 * Returns the first match for uuid, or null when findByExample gives null or an empty list;
	 * any further matches are dropped.
	 */
	public UpdateData findByUuid(Long uuid) {
		UpdateData updatedata = new UpdateData();
		updatedata.setUuid(uuid);
		List<UpdateData> result = this.findByExample(updatedata);
		if (result == null || result.size() == 0)
			return null;
		return result.get(0);
	}

	public List<UpdateData> findAllSorted() {
		try {
			QueryBuilder<UpdateData, ?> queryBuilder = DaoManager
					.createDao(getHelper().getConnectionSource(), UpdateData.class).queryBuilder();
			// Sorts ascending by title; on error the method returns null, not an empty list.
			queryBuilder.orderBy("UPD_TITLE", true);
			return queryBuilder.query();
		} catch (Exception e) {
			log.error("failed findAllSorted", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Flips the ignored flag of the first record matching uuid and saves it through update.
	 * Returns false only when no record matches, and true does not report whether update changed a
	 * row.
	 */
	public boolean toggleIgnored(Long uuid) {
		UpdateData updatedata = new UpdateData();
		updatedata.setUuid(uuid);
		List<UpdateData> result = this.findByExample(updatedata);
		if (result == null || result.size() == 0)
			return false;

		UpdateData updateData = result.get(0);
		updateData.setIgnored(!updateData.getIgnored());
		this.update(updateData);
		return true;
	}

	public List<UpdateData> findAllSortedByIgnoredAndType() {
		try {
			QueryBuilder<UpdateData, ?> queryBuilder = DaoManager
					.createDao(getHelper().getConnectionSource(), UpdateData.class).queryBuilder();
			// Sorts by the ignored flag first and breaks ties by UPD_TYPE, both ascending.
			queryBuilder.orderBy("UPD_IGNORED", true);
			queryBuilder.orderBy("UPD_TYPE", true);
			return queryBuilder.query();
		} catch (Exception e) {
			log.error("failed findAllSorted", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public Long findLatestUpdateTime() {
		try {
			Dao<UpdateData, Long> dao = DaoManager.createDao(getHelper().getConnectionSource(), UpdateData.class);
			// Any maximum of zero or below is returned as null, so callers see either a positive
			// time or null, also on error.
			long max = dao.queryRawValue("select max(UPD_TIME) from TBL_UPDATE_DATA");
			return max > 0 ? max : null;
		} catch (Exception e) {
			log.error("failed findLatestUpdateTimeStamp", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

}
