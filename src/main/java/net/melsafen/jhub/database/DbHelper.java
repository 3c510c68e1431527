/*
 * Creates and migrates the SQLite file "jstore.db" at schema version 23 through the
 * DataAccessHelper base. On a fresh install, onCreate runs one table script after another. On an
 * existing file, onUpgrade enters the switch at the stored version and falls through every later
 * case, running each step's named script, so the schema reaches version 23 in a single call. Each
 * upgrade step catches and logs its own exception, so a failing step does not stop the steps after
 * it. onOpen turns on foreign key enforcement for every connection, and the dao catalogs obtain
 * this helper through OpenHelperManager.
 */
package net.melsafen.jhub.database;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;

import app.db.DataAccessHelper;
import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

import net.melsafen.jhub.JHubApp;

public class DbHelper extends DataAccessHelper {

	static TagLogger log = LoggerFactory.getInstance().getLogger("DbHelper");

	public DbHelper(Context context) {
		// Version 23 is what the last upgrade step (case 22) brings the schema to. A stored
		// version of 23 or more matches no case, so onUpgrade then only logs.
		super(context, "jstore.db", null, 23);
	}

	@Override
	protected Application getApplication() {
		// The base class receives the application from the static JHubApp.me rather than from the
		// constructor's context argument.
		return JHubApp.me;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		log.info("creating tables...");

		// One try wraps all the scripts, so an exception in any script skips every script after
		// it. onCreate still returns normally, with only a log line showing the failure.
		try {
			executeScript("TBL_CONTENT", database);
			executeScript("TBL_TRACK", database);
			executeScript("TBL_AUTHOR", database);
			executeScript("TBL_BOOKMARK", database);
			executeScript("TBL_COVER", database);
			executeScript("TBL_DRM", database);
			executeScript("TBL_FAV", database);
			executeScript("TBL_UPDATE_DATA", database);
			executeScript("TBL_DWN", database);
			executeScript("TBL_OBB_DATA", database);
			executeScript("TBL_CLOUD_MESSAGE_DATA", database);
			executeScript("TBL_PLAYER_MDATA", database);
			log.info("tables created ok.");
		} catch (Exception e) {
			log.error("failed creating tables:", e);
		}
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		db.execSQL("PRAGMA foreign_keys = ON;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		log.info("upgrading database from " + oldVersion + " to " + newVersion);

		// cases fall through on purpose, so every later upgrade step is applied too
		switch (oldVersion) {
		// The 1-to-2 step also removes a separate database file, jstore_sync.db, before creating
		// the update-data table.
		case 1:
			try {
				JHubApp.me.deleteDatabase("jstore_sync.db");
				executeScript("TBL_UPDATE_DATA", database);
				log.info("upgraded to v2.");
			} catch (Exception e) {
				log.error("failed upgrade from 1 to 2", e);
			}

		case 2:
			// The guard means UPGRADE_V2_V3 runs only when the upgrade starts at version 2. For
			// example, a database at version 1 runs the case 1 block, skips this script and
			// continues at case 3.
			if (oldVersion == 2) {
				try {
					executeScript("UPGRADE_V2_V3", database);
					log.info("upgraded to v3.");
				} catch (Exception e) {
					log.error("failed upgrade from 2 to 3", e);
				}
			}
		case 3:
			try {
				log.info("upgrading to v4...");
				// TBL_DWN is the same script that onCreate runs, and it runs again in the 18-to-19
				// step.
				executeScript("TBL_DWN", database);
				log.info("upgrading to 4 done.");
			} catch (Exception e) {
				log.error("failed upgrade from v3 to v4", e);
			}
		case 4:
			try {
				log.info("upgrading to v5...");
				executeScript("UPGRADE_V4_V5", database);
				log.info("upgrading to 5 done.");
			} catch (Exception e) {
				log.error("failed upgrade from v4 to v5", e);
			}
		case 5:
			try {
				log.info("upgrading to v6...");
				executeScript("UPGRADE_V5_V6", database);
				log.info("upgrading to 6 done.");
			} catch (Exception e) {
				log.error("failed upgrade from v5 to v6", e);
			}
		case 6:
			try {
				log.info("upgrading to v7...");
				executeScript("UPGRADE_V6_V7", database);
				log.info("upgrading to 7 done.");
			} catch (Exception e) {
				log.error("failed upgrade from v6 to v7", e);
			}
		case 7:
			try {
				log.info("upgrading to v8...");
				executeScript("UPGRADE_V7_V8", database);
				log.info("upgrading to 8 done.");
			} catch (Exception e) {
				log.error("failed upgrade from v7 to v8", e);
			}
		case 8:
			try {
				log.info("upgrading to v9...");
				executeScript("UPGRADE_V8_V9", database);
				log.info("upgrading to 9 done.");
			} catch (Exception e) {
				log.error("failed upgrade from v8 to v9", e);
			}
		case 9:
			try {
				log.info("upgrading to v10...");
				executeScript("UPGRADE_V9_V10", database);
				log.info("upgrading to 10 done.");
			} catch (Exception e) {
				log.error("failed upgrade from v9 to v10", e);
			}
		// Case 10 has no body of its own, so versions 10 and 11 both run UPGRADE_V10_V11. From
		// version 10 the chain goes V10_V11, then V12_V13 and onward; no V11_V12 script exists.
		case 10:
		case 11:
			try {
				log.info("upgrading to v12...");
				executeScript("UPGRADE_V10_V11", database);
				log.info("upgrading to 11 done.");
			} catch (Exception e) {
				log.error("failed upgrade from v11 to v12", e);
			}
		case 12:
			try {
				log.info("upgrading to v13...");
				executeScript("UPGRADE_V12_V13", database);
				log.info("upgrading to 13 done.");
			} catch (Exception e) {
				log.error("failed upgrade from 12 to v13", e);
			}
		case 13:
			try {
				log.info("upgrading to v14...");
				executeScript("UPGRADE_V13_V14", database);
				log.info("upgrading to 14 done.");
			} catch (Exception e) {
				log.error("failed upgrade from 13 to v14", e);
			}
		case 14:
			try {
				log.info("upgrading to v15...");
				executeScript("UPGRADE_V14_V15", database);
				log.info("upgrading to 15 done.");
			} catch (Exception e) {
				log.error("failed upgrade from 14 to v15", e);
			}
		case 15:
			try {
				log.info("upgrading to v16...");
				executeScript("UPGRADE_V15_V16", database);
				log.info("upgrading to 16 done.");
			} catch (Exception e) {
				log.error("failed upgrade from 15 to v16", e);
			}
		case 16:
			try {
				log.info("upgrading to v17...");
				executeScript("UPGRADE_V16_V17", database);
				// The OBB table is created after UPGRADE_V16_V17 succeeds. If that script throws,
				// this table is skipped in this step.
				executeScript("TBL_OBB_DATA", database);
				log.info("upgrading to 17 done.");
			} catch (Exception e) {
				log.error("failed upgrade from 16 to v17", e);
			}
		case 17:
			try {
				log.info("upgrading to v18...");
				executeScript("TBL_CLOUD_MESSAGE_DATA", database);
				log.info("upgrading to 18 done.");
			} catch (Exception e) {
				log.error("failed upgrade from 17 to v18", e);
			}
		case 18:
			try {
				log.info("upgrading to v19...");
				executeScript("UPGRADE_V18_V19", database);
				// TBL_DWN runs only if UPGRADE_V18_V19 succeeded first, because both calls share
				// one try.
				executeScript("TBL_DWN", database);
				log.info("upgrading to 19 done.");
			} catch (Exception e) {
				log.error("failed upgrade from 18 to v19", e);
			}
		case 19:
			try {
				log.info("upgrading to v20...");
				executeScript("UPGRADE_V19_V20", database);
				log.info("upgrading to 20 done.");
			} catch (Exception e) {
				log.error("failed upgrade from 19 to v20", e);
			}
		case 20:
			try {
				log.info("upgrading to v21...");
				executeScript("UPGRADE_V20_V21", database);
				log.info("upgrading to 21 done.");
			} catch (Exception e) {
				log.error("failed upgrade from 20 to v21", e);
			}
		case 21:
			try {
				log.info("upgrading to v22...");
				executeScript("UPGRADE_V21_V22", database);
				log.info("upgrading to 22 done.");
			} catch (Exception e) {
				log.error("failed upgrade from 21 to v22", e);
			}
		case 22:
			try {
				log.info("upgrading to v23...");
				// Last step in the chain: it brings the schema to version 23, the version passed
				// to the constructor.
				executeScript("TBL_PLAYER_MDATA", database);
				log.info("upgrading to 23 done.");
			} catch (Exception e) {
				log.error("failed upgrade from 22 to v23", e);
			}
		}
	}
}
