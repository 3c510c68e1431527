/*
 * Copies a file into the per-book location that FileHelper derives from a book id and an
 * extension, using one channel transfer.
 */
package net.melsafen.jhub.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.melsafen.jhub.service.file.FileHelper;

public class FileCopier {
    public void copyFile(File sourcePath, String destPathExtension, long bookId) throws IOException {
        // Opening this path below with FileOutputStream creates the file or truncates an existing
        // one, so a previous copy is overwritten.
        File destFile = FileHelper.getBookPartFile(bookId, destPathExtension);
        FileInputStream inStream = null;
        // The source is opened first, so a missing source leaves the destination untouched.
        inStream = new FileInputStream(sourcePath);
        FileOutputStream outStream = null;

        try {
            outStream = new FileOutputStream(destFile);
        } catch (IOException e) {
            // If the destination can't be opened, the already opened source stream is closed
            // before the exception is rethrown to the caller.
            inStream.close();
            throw e;
        }

        FileChannel src = null;
        FileChannel dst = null;
        try {
            dst = outStream.getChannel();
            src = inStream.getChannel();
            // Transfers from offset 0 for the source's current size, straight from the source
            // channel into the destination channel.
            src.transferTo(0, src.size(), dst);
        } finally {
            // close resources even in case of exception
            if (dst != null)
                dst.close();
            if (src != null)
                src.close();
        }
    }
}
