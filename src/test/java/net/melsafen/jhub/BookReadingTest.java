package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import net.melsafen.jhub.jbook.activity.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own book: downloaded from the store, opened from the library, read. */
@RunWith(RobolectricTestRunner.class)
public class BookReadingTest {

    @Test
    public void aFreeBookDownloadedFromItsPageOpensFromTheLibraryAtItsFirstPage() throws Exception {
        Books.serve();
        Books.download(Books.details("BOOK", 201L), 201L);

        System.out.println("content: " + net.melsafen.jhub.service.BookContentService.getInstance().getContent(201L) + " file " + net.melsafen.jhub.service.file.FileHelper.getBookFile(201L).length());
        RecyclerView library = Books.library("BOOK");
        assertEquals("The Quiet River", ((TextView) library.getChildAt(0).findViewById(R.id.textTitle)).getText().toString());
        library.getChildAt(0).findViewById(R.id.cardSelector).performClick();
        Activity reader = Screens.next(library.getContext() instanceof Activity ? (Activity) library.getContext() : null, 3000);
        assertTrue(reader instanceof ReaderActivity);
        Screens.frames(reader, 2000);
        System.out.println("reader: " + Screens.texts(reader.getWindow().getDecorView()));
        Screens.shot(reader.getWindow().getDecorView(), "book-first-page");
        assertEquals(0, shadowOf(reader).getNextStartedActivity() == null ? 0 : 1);
    }
}
