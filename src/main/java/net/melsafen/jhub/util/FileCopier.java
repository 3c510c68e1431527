package net.melsafen.jhub.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.melsafen.jhub.service.file.FileHelper;

public class FileCopier {
    public void copyFile(File sourcePath, String destPathExtension, long bookId) throws IOException {
        FileOutputStream outStream = null;
        // The destination is opened, and an existing file emptied, before the source is opened. A
        // missing source still leaves an empty destination.
        outStream = new FileOutputStream(FileHelper.getBookPartFile(bookId,
                destPathExtension));
        FileInputStream inStream = null;

        inStream = new FileInputStream(sourcePath);

        FileChannel src = null;
        FileChannel dst = null;
        try {
            dst = outStream.getChannel();
            src = inStream.getChannel();
            // Copies from offset 0 up to the source size at the time of the call.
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
