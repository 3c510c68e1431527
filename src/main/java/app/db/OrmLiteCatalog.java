/*
 * Generic create, read, update and delete base over ORMLite. Each operation gets a helper from the
 * subclass's getHelper, builds a DAO for the entity class on its connection source and makes one
 * DAO call. It then releases the helper through OpenHelperManager in a finally block. The public
 * create, delete, update and findByExample use the entity's runtime class, while findById and
 * findAll take the class explicitly. Failures are logged: queries then return null and writes
 * return normally, except delete, which rethrows SQLite errors.
 */
package app.db;

import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.db.model.Entity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;

public abstract class OrmLiteCatalog<K extends Entity> implements Catalog<K> {

	/**
	 * Every operation calls this once and then calls OpenHelperManager.releaseHelper once, so the
	 * helper should come from OpenHelperManager to keep its use count balanced.
	 */
	protected abstract OrmLiteSqliteOpenHelper getHelper();

    @SuppressWarnings("unchecked")
	protected K findById(Long id, Class entityType) {
        K answer = null;
		OrmLiteSqliteOpenHelper helper = getHelper();
		try {
			// the helper is always released; a failure to release replaces any earlier failure
			try {
				answer = (K)DaoManager.createDao(helper.getConnectionSource(), entityType).queryForId(id);
			}
			finally {
				// A null helper makes getConnectionSource throw NullPointerException before this
				// check; the release is then skipped and the outer catch logs the failure.
				if( null != helper ) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
		catch( Exception ouch ) {
			Log.e("OrmLiteCatalog", "unable to find", ouch);
			answer = null;
		}

        return answer;
	}

    @SuppressWarnings("unchecked")
	protected List<K> findAll(Class entityType) {
        List<K> answer = null;
		OrmLiteSqliteOpenHelper helper = getHelper();
		try {
			try {
				Dao<K, Long> dao = DaoManager.createDao(helper.getConnectionSource(), entityType);
				// An empty table gives an empty list, so null means only that the query failed.
				answer = dao.queryForAll();
			}
			finally {
				if( null != helper ) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
		catch( Exception ouch ) {
			Log.e("OrmLiteCatalog", "unable to findAll", ouch);
			answer = null;
		}

        return answer;
	}

	/**
	 * Uses the runtime class, so an instance of a subclass is stored through a DAO for that
	 * subclass.
	 */
	public void create(K entity) {
		create(entity, entity.getClass());
	}

    @SuppressWarnings("unchecked")
	protected void create(K entity, Class clazz) {		
		OrmLiteSqliteOpenHelper helper = getHelper();
		try {
			try {
				Dao<K, Long> dao = DaoManager.createDao(helper.getConnectionSource(), clazz);
				dao.create(entity);
			}
			finally {
				if( null != helper ) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
		catch( Exception ouch ) {
			Log.e("OrmLiteCatalog", "unable to create", ouch);
		}
	}

	public void delete(K entity) {
		delete(entity, entity.getClass());
	}

    @SuppressWarnings("unchecked")
	protected void delete(K entity, Class clazz) {		
		OrmLiteSqliteOpenHelper helper = getHelper();
		try {
			try {
				Dao<K, Long> dao = DaoManager.createDao(helper.getConnectionSource(), clazz);
				dao.delete(entity);
			}
			finally {
				if( null != helper ) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
        catch( SQLiteException typesafeException ) {
            throw typesafeException;
        }
        catch( SQLException ouch ) {
            // surface an underlying SQLiteException; anything else is logged
            if( null != ouch.getCause() & ouch.getCause() instanceof SQLiteException ) {
                throw (SQLiteException)ouch.getCause();
            }
            // Looks two levels down, for example a SQLException wrapping another exception that
            // wraps a SQLiteException.
            if( null != ouch.getCause() && null != ouch.getCause().getCause() && ouch.getCause().getCause() instanceof SQLiteException ) {
                throw (SQLiteException)ouch.getCause().getCause();
            }
            // Any other SQLException is only logged, like the non-SQL failures below.
            Log.e("OrmLiteCatalog", "unable to delete", ouch);
        }
		catch( Exception ouch ) {
			Log.e("OrmLiteCatalog", "unable to delete", ouch);
		}
	}

	/**
	 * The DAO comes from the example's runtime class; a null result means the query failed.
	 */
	public List<K> findByExample(K entity) {
		return findByExample(entity, entity.getClass());
	}

    @SuppressWarnings("unchecked")
	protected List<K> findByExample(K entity, Class clazz) {
        List<K> answer = null;
		OrmLiteSqliteOpenHelper helper = getHelper();
		try {
			try {
				Dao<K, Long> dao = DaoManager.createDao(helper.getConnectionSource(), clazz);
				answer = dao.queryForMatchingArgs(entity);
			}
			finally {
				if( null != helper ) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
		catch( Exception ouch ) {
			Log.e("OrmLiteCatalog", "unable to findByExample", ouch);
			answer = null;
		}

        return answer;
	}

	public void update(K entity) {
		update(entity, entity.getClass());
	}

    @SuppressWarnings("unchecked")
	protected void update(K entity, Class clazz) {	
		OrmLiteSqliteOpenHelper helper = getHelper();
		try {
			try {
				Dao<K, Long> dao = DaoManager.createDao(helper.getConnectionSource(), clazz);
				// Failures are only logged, so a caller gets no sign that the row was not updated.
				dao.update(entity);
			}
			finally {
				if( null != helper ) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
		catch( Exception ouch ) {
			Log.e("OrmLiteCatalog", "unable to update", ouch);
		}
	}
}
