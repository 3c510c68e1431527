/*
 * Runs SQL scripts stored as app assets against a SQLite database for an OrmLite open helper.
 * executeScript reads a named script through loadSql, which needs the subclass to supply the
 * Application through getApplication. It then keeps replacing @@name@@ markers with the text of
 * the named script until none remain. Finally it splits the result on semicolons and executes each
 * non-blank piece in order.
 */
package app.db;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DataAccessHelper extends OrmLiteSqliteOpenHelper {


    public DataAccessHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    private String loadSql(String file) {
        InputStream in = null;
        try {
            // a failure to close the stream also counts as a failure to load
            try {
                in = getApplication().getAssets().open("sql/" + file + ".SQL");

                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while(-1 != (len = in.read(buffer))) {
                    content.write(buffer, 0, len);
                }

                return new String(content.toByteArray());
            } finally {
                if( null != in ) {
                    in.close();
                }
            }
        } catch(IOException e) {
            Log.e("DataAccessHelper", "Unable to load " + file + ".sql", e);

            throw new RuntimeException("Unable to load " + file + ".sql", e);
        }
    }

    protected abstract Application getApplication();

    protected void executeScript(String scriptName, SQLiteDatabase database) {
        String script = loadSql(scriptName);

        boolean foundInclude = false;
        // A marker is two at signs, one or more word characters or '|', and two at signs, as in
        // @@create_tables@@.
        Pattern includePattern = Pattern.compile("@@[\\w|_]+@@");
        // Whole passes repeat while the last pass replaced anything, so a script pulled in by a
        // marker may itself contain markers.
        do {
            Matcher include = includePattern.matcher(script);
            StringBuffer expanded = new StringBuffer();

            foundInclude = false;
            while( include.find() ) {
                // Removing every '@' turns @@base@@ into the asset name base, which is then loaded
                // as sql/base.SQL.
                String key = include.group(0).replaceAll("@", "");
                String inclusionScript = loadSql(key);

                foundInclude = true;
                // The inclusion text is quoted, so '$' and '\' in it are taken literally.
                include.appendReplacement(expanded, Matcher.quoteReplacement(inclusionScript));
            }
            include.appendTail(expanded);

            script = expanded.toString();
        } while(foundInclude);

        // Each ';' ends a statement, and blank pieces such as the text after a final ';' are
        // skipped.
        String [] statements = script.split(";");
        for( String statement : statements ) {
            if( 0 < statement.trim().length() ) {
                database.execSQL(statement);
            }
        }
    }
}
