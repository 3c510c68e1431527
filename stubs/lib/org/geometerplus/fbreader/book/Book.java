package org.geometerplus.fbreader.book;

import org.geometerplus.zlibrary.core.util.i;

/**
 * Stand-in (stubs/lib) for the e-book text engine's book record: id, path, title, language and
 * encoding. a() the id, a(book) takes over another record's settings, a(progress) keeps the
 * reading progress, k marks that its bookmarks changed.
 */
public class Book {
    private final long id;
    private final String path;
    private volatile String title;
    private volatile String language;
    private volatile String encoding;
    private volatile i progress;
    public volatile boolean k;

    public Book(long id, String path, String title, String encoding, String language) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.encoding = encoding;
        this.language = language;
    }

    public long a() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEncodingNoDetection() {
        return encoding;
    }

    public void a(Book other) {
        title = other.title;
        language = other.language;
        encoding = other.encoding;
    }

    public void a(i progress) {
        this.progress = progress;
    }
}
