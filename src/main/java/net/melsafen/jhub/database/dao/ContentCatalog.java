/*
 * Groups content type codes and queries Content rows by uuid, type set, name pattern and author.
 * The static predicates call equals on the fixed code, so a null type gives false instead of
 * throwing. expandType turns a section type into the codes kept in CON_TYPE, which the query
 * methods take as a String[] for an IN clause. Each query method takes the DbHelper through
 * getHelper, builds a DAO, and releases the helper in finally. On SQLException, findByUuid returns
 * an empty list while the other queries return null.
 */
package net.melsafen.jhub.database.dao;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.db.OrmLiteCatalog;
import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.database.DbHelper;

public class ContentCatalog extends OrmLiteCatalog<Content> {

	static TagLogger log = LoggerFactory.getInstance().getLogger("ContentCatalog");

	public ContentCatalog() {
	}

	@Override
	protected OrmLiteSqliteOpenHelper getHelper() {
		return OpenHelperManager.getHelper(JHubApp.me, DbHelper.class);
	}

	// Expands a section type into the content types stored for it.
	public static String[] expandType(String type) {
		// A type in any group maps to that group's stored codes rather than to itself. For
		// example, "PBOOK" gives BOOK and MAGAZINE, and "INAPP" gives APP and GAME. "CLIP",
		// "POST", "AUTHOR", "BASKET" and null match no branch and throw.
		if (isBookType(type))
			return new String[] { "BOOK" /* Book */, "MAGAZINE" /* Magazine */ };
		else if (isAppType(type))
			return new String[] { "APP" /* App */, "GAME" /* Game */ };
		else if (isMusicType(type))
			return new String[] { "MUSIC" /* Music */ };
		else if (isAudioBookType(type))
			return new String[] { "ABOOK" /* Audio book */ };
		else if (isMovieType(type))
			return new String[] { "MOVIE" /* Movie */ };
		else
			throw new RuntimeException("invalid type " + type);
	}

	public static boolean isBookType(String type) {
		// Builds a new array on each call and scans it linearly, comparing each code with equals.
		String[] bookType = bookTypes();
		for (String s : bookType)
			if (s.equals(type))
				return true;
		return false;
	}
	
	public static String[] bookTypes() {
		return new String[]{"BOOK", "MAGAZINE", "PBOOK", "EBOOK"};
	}

	public static boolean isTextBookType(String type) {
		// Unlike bookTypes, this leaves out MAGAZINE, so a magazine counts as a book type but not
		// as a text book type.
		String[] textTypes = new String[] { "BOOK" /* Book */, "PBOOK" /* Paper book */, "EBOOK" };
		for (String puranium : textTypes) {
			if (puranium.equals(type))
				return true;
		}
		return false;
	}

	public static boolean isAppType(String type) {
		return "APP".equals(type) || "GAME".equals(type) || "INAPP".equals(type);
	}

	public static boolean isAudioBookType(String type) {
		return "ABOOK" /* Audio book */.equals(type);
	}

	public static boolean isAuthorType(String type) {
		return "AUTHOR".equals(type);
	}

	public static boolean isBasketType(String type) {
		return "BASKET".equals(type);
	}

	public static boolean isClipType(String type) {
		return "CLIP".equals(type);
	}

	public static boolean isMagazineType(String type) {
		return "MAGAZINE".equals(type);
	}

	public static boolean isMovieType(String type) {
		return "MOVIE".equals(type);
	}

	public static boolean isVideoType(String type) {
		return "MOVIE".equals(type) || "CLIP".equals(type);
	}

	public static boolean isMusicType(String type) {
		return "MUSIC".equals(type);
	}

	public static boolean isAudioType(String type) {
		return "MUSIC".equals(type) || "ABOOK".equals(type);
	}

	public static boolean isPostType(String type) {
		return "POST".equals(type);
	}

	public List<Content> findByUuid(long uuid, String[] type) {
		try {
			Dao<Content, Long> dao = DaoManager.createDao(getHelper().getConnectionSource(), Content.class);
			// Rows must match both the uuid and one of the given type codes, so the same uuid
			// stored under another type is not returned.
			List<Content> ret = dao.queryBuilder()
			// Align with uuid
					.where().eq("CON_UUID", uuid)
					// Align with type
					.and().in("CON_TYPE", (Object[]) type)
					// Query!
					.query();

			// Callers get a non-null list both here and in the catch below.
			if (ret == null)
				return new ArrayList<Content>();

			return ret;
		} catch (SQLException e) {
			log.error("failed searchContentAndSortByAuthor,", e);
			return new ArrayList<Content>();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public List<Content> searchByAuthorName(String[] type, String searchText) {
		try {
			OrmLiteSqliteOpenHelper helper = getHelper();
			Dao<Author, Long> authorDao = DaoManager.createDao(helper.getConnectionSource(), Author.class);
			Dao<Content, Long> contentDao = DaoManager.createDao(helper.getConnectionSource(), Content.class);

			// query on contentDao, joined with authorDao ordered by author name.
			QueryBuilder<Author, Long> authors = authorDao.queryBuilder();
			authors.orderBy("AUT_NAME", true);
			QueryBuilder<Content, Long> contents = contentDao.queryBuilder();
			// searchText reaches LIKE unchanged, so any wildcards such as % must already be in it.
			// distinct keeps one row per content when the join matches a content with several
			// authors.
			contents.where().in("CON_TYPE", (Object[]) type).and().like("CON_NAME", searchText);
			return contents.join(authors).distinct().query();
		} catch (SQLException e) {
			log.error("failed searchContentAndSortByAuthor,", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public List<Content> findByTypesOrderedLike(String[] type, String orderByColumn, String likeCond, boolean ascending) {
		try {
			Dao<Content, Long> dao = DaoManager.createDao(getHelper().getConnectionSource(), Content.class);
			QueryBuilder<Content, Long> builder = dao.queryBuilder();
			Where<Content, Long> where;
			// Both branches build the same filter and differ only in the ORDER BY. With a null
			// column the row order is left to the database, and a non-null column name goes into
			// the SQL as given.
			if (orderByColumn != null) {
				builder.orderBy(orderByColumn /* which column */, ascending /* desc/asc */);
				where = builder.where();
				where.in("CON_TYPE", (Object[]) type).and().like("CON_NAME", likeCond);
			} else {
				where = builder.where();
				where.in("CON_TYPE", (Object[]) type).and().like("CON_NAME", likeCond);
			}
			List<Content> ret = where.query();
			return ret;
		} catch (SQLException e) {
			log.error("failed findByTypeOrdered,", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public List<Content> findByTypesOrdered(String[] type, String orderByColumn, boolean ascending) {
		try {
			Dao<Content, Long> dao = DaoManager.createDao(getHelper().getConnectionSource(), Content.class);
			QueryBuilder<Content, Long> builder = dao.queryBuilder();
			Where<Content, Long> where;
			if (orderByColumn != null) {
				// As in findByTypesOrderedLike, the branches differ only in this ordering call;
				// the result is every content whose CON_TYPE is in the array.
				builder.orderBy(orderByColumn /* which column */, ascending /* desc/asc */);
				where = builder.where();
				where.in("CON_TYPE", (Object[]) type);
			} else {
				where = builder.where();
				where.in("CON_TYPE", (Object[]) type);
			}
			List<Content> ret = where.query();
			return ret;
		} catch (SQLException e) {
			log.error("failed findByTypeOrdered,", e);
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
}
