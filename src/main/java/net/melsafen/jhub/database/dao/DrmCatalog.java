/*
 * Looks up and deletes DRM rows by content uuid, and decrypts a row's stored key through
 * SecurityUtils. The two database methods take the DbHelper directly, release it in an inner
 * finally, and let an outer catch log any exception as a null result or a no-op. This includes
 * exceptions from DAO creation or from the release itself.
 */
package net.melsafen.jhub.database.dao;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.List;

import app.db.OrmLiteCatalog;
import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.DRM;
import net.melsafen.jhub.database.DbHelper;
import net.melsafen.jhub.util.SecurityUtils;

public class DrmCatalog extends OrmLiteCatalog<DRM> {
	static TagLogger log = LoggerFactory.getInstance().getLogger("BookmarkCatalog");

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	public DRM findByUuid(long conId) {
		DbHelper helper = OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
		try {
			try {
				Dao<DRM, Integer> bmkDao = DaoManager.createDao(helper.getConnectionSource(), DRM.class);
				// Several rows may share the uuid. Only the first one returned is used, and no
				// match gives null.
				List<DRM> ret = bmkDao.queryForEq("DRM_UUID", conId);
				if (ret != null && ret.size() > 0)
					return ret.get(0);
				else
					return null;
			} finally {
				if (helper != null)
					OpenHelperManager.releaseHelper();
			}
		} catch (Exception e) {
			log.error("unable to findByUUID", e);
			return null;
		}
	}
	
	public void deleteByUuid(Long uuid) {
		DbHelper helper = OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
		try {
			try {
				Dao<DRM, Integer> bmkDao = DaoManager.createDao(helper.getConnectionSource(), DRM.class);
				DeleteBuilder<DRM, Integer> deleteBuilder = bmkDao.deleteBuilder();
				// Removes every row whose DRM_UUID equals the given value.
				deleteBuilder.where().eq("DRM_UUID", uuid);
				deleteBuilder.delete();
			} finally {
				if (helper != null)
					OpenHelperManager.releaseHelper();
			}
		} catch (Exception e) {
			log.error("unable to deleteByUUID", e);
		}
	}

	public byte[] decryptKey(DRM drm) {
		try {
			// Any exception, including a NullPointerException from a null drm, is logged and
			// turned into null, so callers must check the result.
			return SecurityUtils.pbeCrypt(drm.getKey(), 2);
		} catch (Exception e) {
			log.error("failed decrypting key", e);
			return null;
		}
	}
}
