package org.geometerplus.fbreader.book;

import org.geometerplus.fbreader.formats.PluginCollection;
import org.geometerplus.fbreader.formats.a_2;
import org.geometerplus.fbreader.formats.f;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/**
 * Stand-in (stubs/lib) for the e-book text engine's book helper, under the obfuscated name its
 * callers use: a(plugins, book) finds the book's format plugin, a(book, plugin) reads the book's
 * title and language into it.
 */
public final class c_2 {

    public static f a(PluginCollection plugins, Book book) throws a_2 {
        final f plugin = plugins.a(ZLFile.createFileByPath(book.getPath()));
        if (plugin == null) {
            throw new a_2("no plugin for " + book.getPath());
        }
        return plugin;
    }

    public static void a(Book book, f plugin) throws a_2 {
        plugin.readMetainfo(book);
    }

    private c_2() {
    }
}
