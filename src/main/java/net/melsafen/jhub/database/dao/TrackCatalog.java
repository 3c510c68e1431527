/*
 * Looks up Track rows by TRK_UUID in the shared DbHelper database. It takes the helper through
 * getHelper and releases it in finally, so each lookup leaves OpenHelperManager's count as it
 * found it.
 */
package net.melsafen.jhub.database.dao;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;

import app.db.OrmLiteCatalog;
import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.database.DbHelper;

public class TrackCatalog extends OrmLiteCatalog<Track> {

	private static TagLogger log = LoggerFactory.getInstance().getLogger("TrackCatalog");

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	/**
	 * Retrieve first track illustrating by the UUID
	 * 
	 * @param uuid
	 *            uuid of a track!
	 * @return Track or null if anything goes wrong
	 */
	public Track findByUuid(long uuid) {
		try {
			Dao<Track, Long> dao = DaoManager.createDao(getHelper().getConnectionSource(), Track.class);
			// No ordering is set, so when several tracks share the uuid the first row the database
			// returns is used. No match and an SQLException both give null, so callers cannot tell
			// them apart.
			List<Track> trackList = dao.queryBuilder().where().eq("TRK_UUID", uuid).query();
			if (trackList == null || trackList.size() == 0)
				return null;
			else
				return trackList.get(0);
		} catch (SQLException e) {
			log.error("failed findByUUID,", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
}
