/*
 * Exercises three DAOs directly under Robolectric. Each test builds its own records and checks the
 * counts and order the queries return. Queries by example match only the fields set on the probe,
 * as the counts here show. The download test moves records through QUEUED, DONE and CANCELLED and
 * checks the counts that changeStatus, cancelAllQueued and deleteByUuidAndStatus leave behind.
 */
package net.melsafen.jhub.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;
import net.melsafen.jhub.jstore.model.Fav;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Favourites, download records and cloud messages kept by the DAOs of the cache package.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreCacheTest {

    @Test
    public void favouritesAreListedAndCleared() {
        FavDao favs = new FavDao();
        favs.create(new Fav(5L, "BOOK"));
        favs.create(new Fav(6L, "APP"));

        assertEquals(2, favs.findAll().size());
        // The probe sets only uuid 6; its null type does not filter, so one favourite matches.
        assertEquals(1, favs.findByExample(new Fav(6L, null)).size());
        // deleteAll returns the number of rows removed.
        assertEquals(2, favs.deleteAll());
        assertTrue(favs.findAll().isEmpty());
    }

    @Test
    public void downloadRecordsMoveBetweenStatuses() {
        DwnDao downloads = new DwnDao();
        for (long uuid = 1; uuid <= 3; uuid++) {
            Dwn dwn = new Dwn();
            dwn.setUuid(uuid);
            dwn.setType(uuid == 3 ? "BOOK" : "APP");
            dwn.setStatus(DownloadStatus.QUEUED);
            // Added times are 999, 998 and 997, so uuid 3 is the oldest and comes first when
            // findByStatus is called with true for oldest first.
            dwn.setAddedTime(1000L - uuid);
            downloads.create(dwn);
        }
        DownloadStatus[] queued = { DownloadStatus.QUEUED };

        List<Dwn> oldestFirst = downloads.findByStatus(queued, true);
        assertEquals(Long.valueOf(3), oldestFirst.get(0).getUuid());
        assertEquals(1, downloads.findByTypeAndStatus(new String[] { "BOOK" }, queued).size());

        downloads.changeStatus(oldestFirst.get(0).getId(), DownloadStatus.DONE);
        assertEquals(DownloadStatus.DONE, downloads.findById(oldestFirst.get(0).getId()).getStatus());
        // With uuid 3 now DONE, uuids 1 and 2 are the only queued records, so two are cancelled.
        assertEquals(2, downloads.cancelAllQueued());
        // Null uuid or type arguments do not filter. Here the DONE record of uuid 3 is removed,
        // and below both cancelled records are found with no uuid or type given.
        assertEquals(1, downloads.deleteByUuidAndStatus(3L, null, new DownloadStatus[] { DownloadStatus.DONE }));
        assertEquals(2, downloads.findByUuidAndStatus(null, null, new DownloadStatus[] { DownloadStatus.CANCELLED }, true).size());
    }

    @Test
    public void cloudMessagesCountUnreadAndListNewestFirst() {
        CloudMessageDao messages = new CloudMessageDao();
        for (int i = 1; i <= 3; i++) {
            CloudMessageData message = new CloudMessageData();
            message.setMessageId("m" + i);
            // Only m1 is read, so the unread probe, whose other fields are null, matches m2 and
            // m3.
            message.setRead(i == 1);
            messages.create(message);
        }
        CloudMessageData unread = new CloudMessageData();
        unread.setRead(false);

        assertEquals(2, messages.findByExample(unread).size());
        // m3, the message created last, heads the time-ordered list.
        CloudMessageData newest = messages.findAllOrderedByTime().get(0);
        assertEquals("m3", newest.getMessageId());
        newest.setRead(true);
        // update writes the read flag back, which leaves m2 as the only unread message.
        messages.update(newest);
        assertEquals(1, messages.findByExample(unread).size());
        assertEquals(3, messages.deleteAll());
    }
}
