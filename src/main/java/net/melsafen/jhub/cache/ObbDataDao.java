/*
 * Looks up and removes stored OBB records (ObbData) keyed by package name plus version code,
 * through ORMLite with the app's DbHelper. Both methods build the same two-column equality filter
 * and release the helper in finally, which still runs after the early returns in their catch
 * blocks.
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
import net.melsafen.jhub.jstore.model.ObbData;

public class ObbDataDao extends OrmLiteCatalog<ObbData>{

    static LoggerFactory.TagLogger log = LoggerFactory
            .getInstance().getLogger("OBBCatalog");

    @Override
    protected OrmLiteSqliteOpenHelper getHelper() {
        // Each call adds a use of the helper that OpenHelperManager tracks; each method below
        // releases it once.
        return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
    }

    public List<ObbData> findByPackageAndVersion(String packageName, long versionCode){
        List<ObbData> obbList = null;
        try {
            Dao<ObbData, Long> obbDao = DaoManager.createDao(
                    getHelper().getConnectionSource(), ObbData.class);
            QueryBuilder<ObbData, Long> queryBuilder = obbDao.queryBuilder();
            Where<ObbData, Long> where = queryBuilder.where();
            where.eq("OBB_PACKAGE_NAME", packageName).and().eq("OBB_VERSION_CODE", versionCode);
            obbList = where.query();
        } catch (SQLException e) {
            log.error("failed findFor", e);
            // null signals failure; a successful query with no match gives an empty list instead.
            return null;
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return obbList;
    }

    public void deleteByPackageAndVersion(String packageName, Long versionCode){
        try {
            Dao<ObbData, Long> obbDao = DaoManager.createDao(
                    getHelper().getConnectionSource(), ObbData.class);

            DeleteBuilder<ObbData, Long> deleteBuilder = obbDao
                    .deleteBuilder();
            Where<ObbData, Long> where = deleteBuilder.where();
            where.eq("OBB_PACKAGE_NAME", packageName).and().eq("OBB_VERSION_CODE", versionCode);
            // The number of removed rows is discarded and failures are only logged, so callers
            // cannot tell whether anything was deleted.
            deleteBuilder.delete();
        } catch (SQLException e) {
            log.error("failed deleteFor", e);
            return;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

}
