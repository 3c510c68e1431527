/*
 * Writes rows through the catalog DAOs and reads them back. It covers a content with its track,
 * cover and author, and the ignored flag of the update list. The linked rows take the Content
 * object itself, and the album is created before them. The first test checks that deleting the
 * content takes its track and cover with it. The second checks that toggling ignored moves a row
 * between the two lists and that deleteStaleUpdates keeps ignored rows.
 */
package net.melsafen.jhub.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.database.dao.AuthorCatalog;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.database.dao.CoverCatalog;
import net.melsafen.jhub.database.dao.TrackCatalog;
import net.melsafen.jhub.database.dao.UpdateDataDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local library and the update list in jstore.db, built by DbHelper from assets/sql. Each
 * catalog call takes the helper and releases it, which closes the database, so every read below
 * runs on a reopened database.
 */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test
    public void libraryKeepsContentWithTracksAndCoverUntilRemoved() {
        ContentCatalog contents = new ContentCatalog();
        Content album = new Content();
        album.setUuid(7L);
        album.setType("MUSIC");
        album.setName("Songs of Rain");
        contents.create(album);

        Track track = new Track();
        track.setUuid(70L);
        track.setContent(album);
        track.setDataFormat("Q_mp3");
        new TrackCatalog().create(track);
        Cover cover = new Cover();
        cover.setContent(album);
        cover.setIconData(new byte[] { 1, 2, 3 });
        new CoverCatalog().create(cover);
        Author author = new Author();
        author.setContent(album);
        author.setName("Sara");
        new AuthorCatalog().create(author);

        // findByUuid matches both the uuid and the types from expandType, so the same uuid under
        // MOVIE finds nothing.
        List<Content> found = contents.findByUuid(7L, ContentCatalog.expandType("MUSIC"));
        assertEquals(1, found.size());
        assertEquals("Songs of Rain", found.get(0).getName());
        assertTrue(contents.findByUuid(7L, ContentCatalog.expandType("MOVIE")).isEmpty());
        assertEquals(Long.valueOf(7), new TrackCatalog().findByUuid(70L).getContent().getUuid());
        Cover probe = new Cover();
        probe.setContent(found.get(0));
        assertArrayEquals(new byte[] { 1, 2, 3 }, new CoverCatalog().findByExample(probe).get(0).getIconData());
        // %Rain% occurs only in the content's name, not in the author's, so this hit shows the
        // search also covers content names. The % signs are LIKE wildcards.
        assertEquals(1, contents.searchByAuthorName(new String[] { "MUSIC" }, "%Rain%").size());

        // Removing the content also removes its track and cover, so both lookups below come back
        // empty.
        contents.delete(found.get(0));
        assertTrue(contents.findByUuid(7L, ContentCatalog.expandType("MUSIC")).isEmpty());
        assertNull(new TrackCatalog().findByUuid(70L));
        assertTrue(new CoverCatalog().findByExample(probe).isEmpty());
    }

    @Test
    public void ignoredUpdatesLeaveTheEnabledListAndSurviveCleanup() {
        UpdateDataDao updates = new UpdateDataDao();
        for (long uuid = 1; uuid <= 2; uuid++) {
            UpdateData update = new UpdateData();
            update.setUuid(uuid);
            update.setIgnored(false);
            update.setTime(100L);
            updates.create(update);
        }

        // toggleIgnored returns true for the second update, which then sits only in the ignored
        // list.
        assertTrue(updates.toggleIgnored(2L));
        assertEquals(Long.valueOf(1), updates.findByIgnored(false).get(0).getUuid());
        assertEquals(1, updates.findByIgnored(true).size());
        // Both updates have time 100, below 200, yet only one is deleted: uuid 1 goes and the
        // ignored uuid 2 survives.
        assertEquals(1, updates.deleteStaleUpdates(200L));
        assertNull(updates.findByUuid(1L));
        assertTrue(updates.findByUuid(2L).getIgnored());
    }
}
