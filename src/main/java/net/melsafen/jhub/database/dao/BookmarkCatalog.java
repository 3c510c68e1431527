/*
 * Queries and deletes Bookmark rows in the database DbHelper builds, and turns a bookmark's dotted
 * path into a list of indices. Each database method takes the helper through getHelper, creates a
 * Bookmark DAO, runs one statement built with ORMLite's builders, and calls releaseHelper in
 * finally, so every acquire is matched even when the query throws. On SQLException the query
 * methods log and return null rather than an empty list.
 */
package net.melsafen.jhub.database.dao;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.db.OrmLiteCatalog;
import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.database.DbHelper;

public class BookmarkCatalog extends OrmLiteCatalog<Bookmark> {
	static TagLogger log = LoggerFactory.getInstance().getLogger("BookmarkCatalog");

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	/**
	 * Filters by content id, the "GENERAL" bookmark type and the given visibility; offset and
	 * count become OFFSET and LIMIT. For example, offset 20 and count 10 give matches 21 to 30, in
	 * whatever order the database returns, since no ordering is set.
	 */
	public List<Bookmark> findBookmarks(long uuid, boolean visible, int offset, int count) {
		try {
			OrmLiteSqliteOpenHelper helper = getHelper();
			Dao<Bookmark, Integer> bmkDao = DaoManager.createDao(helper.getConnectionSource(), Bookmark.class);
			QueryBuilder<Bookmark, Integer> queryBuilder = bmkDao.queryBuilder();
			queryBuilder.offset((long) offset);
			queryBuilder.limit((long) count);
			Where<Bookmark, Integer> where = queryBuilder.where();
			where.eq("CON_ID", uuid).and().eq("BMK_TYPE", "GENERAL" /* General bookmark */).and().eq("BMK_VISIBLE", visible);
			List<Bookmark> bookmarks = where.query();
			return bookmarks;
		} catch (SQLException e) {
			log.error("failed getBookmarks,", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Retrieve bookmark path. A path is a dot-splitted number which shows an
	 * item in an array
	 * 
	 * @param bmk
	 *            Would be parse
	 * @return Array of path. (Maybe null if bmk.path is null)
	 */
	public List<Integer> parsePath(Bookmark bmk) {
		String path = bmk.getPath();
		if (path != null) {
			List<Integer> ret = new ArrayList<Integer>();
			// The regex "[.]" matches a literal dot, where a plain "." would match every
			// character. For example, "3.0.12" becomes [3, 0, 12]. An empty or non-numeric segment
			// makes parseInt throw NumberFormatException, which this method does not catch.
			String[] arr = path.split("[.]");
			for (String s : arr)
				ret.add(Integer.parseInt(s));
			return ret;
		}
		return null;
	}

	/**
	 * Delete ALL bookmarks of the content with the given id
	 * 
	 * @param uuid
	 *            Id of that content
	 */
	public void deleteByBook(long uuid) {
		try {
			OrmLiteSqliteOpenHelper helper = getHelper();
			Dao<Bookmark, Integer> bmkDao = DaoManager.createDao(helper.getConnectionSource(), Bookmark.class);
			DeleteBuilder<Bookmark, Integer> deleteBuilder = bmkDao.deleteBuilder();
			// Only CON_ID is matched, so this removes bookmarks of every type and visibility for
			// that content.
			deleteBuilder.where().eq("CON_ID", uuid);
			deleteBuilder.delete();
		} catch (SQLException e) {
			log.error("failed delete bookmark by book!", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Returns the visible bookmarks of every type for the content, newest BMK_INSERT_DATE first,
	 * with no limit on the count.
	 */
	public List<Bookmark> listRecentBookmarks(long conId) {
		try {
			OrmLiteSqliteOpenHelper helper = getHelper();
			Dao<Bookmark, Integer> bmkDao = DaoManager.createDao(helper.getConnectionSource(), Bookmark.class);
			QueryBuilder<Bookmark, Integer> queryBuilder = bmkDao.queryBuilder();
			queryBuilder.orderBy("BMK_INSERT_DATE", false);
			Where<Bookmark, Integer> where = queryBuilder.where();
			where.eq("CON_ID", conId).and().eq("BMK_VISIBLE", true);
			List<Bookmark> bookmarks = where.query();
			return bookmarks;
		} catch (SQLException e) {
			log.error("failed getBookmarks,", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
}
