/*
 * Queries and updates stored download rows (Dwn) by uuid, version code, type and status through
 * ORMLite with the app's DbHelper. Apart from findById, each method builds a DAO from the helper's
 * connection source and releases the helper in finally. Failures are logged and swallowed: the
 * counting methods then return 0 and the find methods return null, so callers must tell null apart
 * from an empty list.
 */
package net.melsafen.jhub.cache;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import app.db.OrmLiteCatalog;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.database.DbHelper;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;

public class DwnDao extends OrmLiteCatalog<Dwn> {

	static LoggerFactory.TagLogger log = LoggerFactory
			.getInstance().getLogger("DwnCatalog");

	public int deleteByUuidAndStatus(Long uuid, Long versionCode,
			DownloadStatus[] os) {
		int delResult = 0;
		try {
			Dao<Dwn, Long> dwnDao = DaoManager.createDao(
					getHelper().getConnectionSource(), Dwn.class);
			DeleteBuilder<Dwn, Long> deleteBuilder = dwnDao
					.deleteBuilder();
			Where<Dwn, Long> where = deleteBuilder.where();
			// A null uuid widens the delete to every row whose status is in os; otherwise both
			// must hold, e.g. uuid 5 with {QUEUED, CANCELLED} gives DWN_UUID = 5 AND DWN_STATUS IN
			// (QUEUED, CANCELLED).
			if (uuid == null)
				where.in("DWN_STATUS", os);
			else
				where.eq("DWN_UUID", uuid)
						.and()
						.in("DWN_STATUS",
								os);
			// A non-null versionCode is ANDed onto whichever condition was built, narrowing the
			// delete to that version.
			if (versionCode != null) {
				where.and().eq("DWN_VERSION_CODE", versionCode);
			}
			delResult = deleteBuilder.delete();

		} catch (SQLException e) {
			log.info("failed deleteing downloads", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return delResult;
	}

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	public List<Dwn> findByUuidAndStatus(Long uuid, Long versionCode,
			DownloadStatus[] statuses, boolean desc) {
		List<Dwn> downloads = null;
		try {
			Dao<Dwn, Long> downloadDao = DaoManager.createDao(
					getHelper().getConnectionSource(), Dwn.class);
			QueryBuilder<Dwn, Long> queryBuilder = downloadDao
					.queryBuilder();
			// desc is handed to orderBy as ORMLite's ascending flag, so true lists the
			// oldest-added downloads first.
			queryBuilder.orderBy(
					"DWN_ADDED_TIME",
					desc);
			Where<Dwn, Long> where = queryBuilder.where();
			// Same condition shape as deleteByUuidAndStatus: a null uuid matches on status alone.
			if (uuid != null)
				where.eq("DWN_UUID", uuid)
						.and()
						.in("DWN_STATUS",
								(Object[]) statuses);
			else
				where.in("DWN_STATUS",
						(Object[]) statuses);
			if (versionCode != null) {
				where.and().eq("DWN_VERSION_CODE", versionCode);
			}
			downloads = where.query();

		} catch (SQLException e) {
			log.error("failed findByUuidAndStatus!", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return downloads;
	}

	public List<Dwn> findByTypeAndStatus(String[] types,
			DownloadStatus[] statuses) {
		List<Dwn> downloads = null;
		try {
			Dao<Dwn, Long> downloadDao = DaoManager.createDao(
					getHelper().getConnectionSource(), Dwn.class);
			Where<Dwn, Long> where;
			// With types given, rows must match both a type and a status; a null types array
			// filters on status only. Both branches sort oldest-added first.
			if (types != null) {
				where = downloadDao.queryBuilder().orderBy(
						"DWN_ADDED_TIME",
						true).where().in("DWN_TYPE", (Object[]) types).and()
						.in("DWN_STATUS", (Object[]) statuses);
			} else {
				where = downloadDao
						.queryBuilder()
						.orderBy(
								"DWN_ADDED_TIME",
								true)
						.where()
						.in("DWN_STATUS",
								(Object[]) statuses);
			}
			downloads = where.query();

		} catch (SQLException e) {
			log.error("failed findByUuidAndStatus!", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return downloads;
	}

	public List<Dwn> findByStatus(DownloadStatus[] statuses, boolean desc) {
		List<Dwn> downloads = null;
		try {
			Dao<Dwn, Long> downloadDao = DaoManager.createDao(
					getHelper().getConnectionSource(), Dwn.class);
			QueryBuilder<Dwn, Long> queryBuilder = downloadDao
					.queryBuilder();
			// As in findByUuidAndStatus, desc is the ascending flag.
			queryBuilder.orderBy(
					"DWN_ADDED_TIME",
					desc);
			Where<Dwn, Long> where = queryBuilder.where();
			where.in("DWN_STATUS",
					(Object[]) statuses);

			downloads = where.query();

		} catch (SQLException e) {
			log.error("failed findByUuidAndStatus!", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return downloads;
	}

	public Dwn findById(long rowid) {
		// Boxes the primitive id and delegates to the inherited lookup.
		return findById(Long.valueOf(rowid), Dwn.class);
	}
	
	public void changeStatus(long rowid, DownloadStatus downloadStatus){
		try {
			Dao<Dwn, Long> downloadDao = DaoManager.createDao(
					getHelper().getConnectionSource(), Dwn.class);
		
			UpdateBuilder<Dwn, Long> updateBuilder = downloadDao.updateBuilder();
			updateBuilder.where().eq("DWN_ID",
					rowid);

			// The new value is written as the enum's name in single quotes through a raw column
			// expression, for the row whose DWN_ID equals rowid. A null downloadStatus throws
			// inside the try and is only logged.
			updateBuilder.updateColumnExpression("DWN_STATUS", "'"+downloadStatus.name()+"'");
			updateBuilder.update();
		} catch (Exception e) {
			log.info("failed changeDownloadStatus downloads", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}		
	}
	
	
	public int cancelAllQueued(){
		int delResult = 0;
		try {
			Dao<Dwn, Long> downloadDao = DaoManager.createDao(
					getHelper().getConnectionSource(), Dwn.class);
		
			UpdateBuilder<Dwn, Long> updateBuilder = downloadDao.updateBuilder();
			updateBuilder.where().eq("DWN_STATUS",
					DownloadStatus.QUEUED);

			updateBuilder.updateColumnExpression("DWN_STATUS", "'"+DownloadStatus.CANCELLED.name()+"'");
			// Every row currently QUEUED becomes CANCELLED; the result is the number of rows
			// updated, and 0 on failure.
			delResult = updateBuilder.update();

		} catch (Exception e) {
			log.info("failed cancelAllInQ downloads", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return delResult;
	}

}
