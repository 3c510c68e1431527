/*
 * Keeps one shared handle on a temp directory: createTempFile makes tmp*.temp files there and
 * records them, while deleteTempFiles, also run from finalize, removes every file in that
 * directory matching the pattern.
 */
package app.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TempFiles {

    private static TempFiles instance = null;
    private File directory;
    private List<File> createdFiles = new ArrayList<File>();

    private TempFiles(String tempDir) {
        directory = new File(tempDir);

    }

    /**
     * Only the first call's tempDir is used; later calls return the same instance whatever path
     * they pass.
     */
    public static TempFiles getInstance(String tempDir) {
        if (instance == null) {
            instance = new TempFiles(tempDir);
        }
        return instance;
    }

    public void deleteTempFiles() {
        File[] allTmpFiles = directory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // The match is by name alone, so files with this pattern that this instance did
                // not create are deleted too.
                return name.startsWith("tmp") && name.endsWith(".temp");
            }
        });
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // deleted.
        if (allTmpFiles != null) {
            for (File f : allTmpFiles)
                f.delete();
        }
    }

    public File createTempFile() {
        try {
            File tempFile = File.createTempFile("tmp", ".temp", directory);
            tempFile.deleteOnExit();
            createdFiles.add(tempFile);
            return tempFile;
        } catch (IOException e) {
            // Callers get null rather than an exception when the file cannot be created.
            return null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        deleteTempFiles();
        super.finalize();
    }

}
