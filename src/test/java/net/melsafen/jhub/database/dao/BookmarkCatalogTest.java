/*
 * Stores four bookmarks on one book, then checks the two listing queries and a delete. The loop
 * varies type, visibility and insert date, so each query's filter and order can be seen in its
 * result.
 */
package net.melsafen.jhub.database.dao;

import static org.junit.Assert.assertEquals;

import java.util.List;

import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bookmarks of a book in the local library, paged and listed newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkCatalogTest {

    @Test
    public void visibleGeneralBookmarksArePagedAndListedNewestFirst() {
        Content book = new Content();
        book.setUuid(3L);
        book.setType("BOOK");
        new ContentCatalog().create(book);
        BookmarkCatalog bookmarks = new BookmarkCatalog();
        String[] types = { "GENERAL", "GENERAL", "GENERAL", "LAST_STATE" };
        for (int i = 0; i < types.length; i++) {
            Bookmark bookmark = new Bookmark();
            bookmark.setContent(book);
            bookmark.setType(types[i]);
            bookmark.setTitle("b" + i);
            // b2 is hidden and b3 is LAST_STATE; insert dates 100 to 103 make b3 the newest.
            bookmark.setVisible(i != 2);
            bookmark.setInsertDate(100L + i);
            bookmarks.create(bookmark);
        }

        // The visible GENERAL bookmarks are b0 and b1. The arguments 1 and 10 leave only b1, so
        // the first of them is skipped.
        List<Bookmark> page = bookmarks.findBookmarks(book.getId(), true, 1, 10);
        assertEquals(1, page.size());
        assertEquals("b1", page.get(0).getTitle());
        // The recent list drops the hidden b2 but keeps the LAST_STATE b3, newest first.
        List<Bookmark> recent = bookmarks.listRecentBookmarks(book.getId());
        assertEquals("b3", recent.get(0).getTitle());
        assertEquals(3, recent.size());

        bookmarks.delete(recent.get(0));
        assertEquals(2, bookmarks.listRecentBookmarks(book.getId()).size());
    }
}
