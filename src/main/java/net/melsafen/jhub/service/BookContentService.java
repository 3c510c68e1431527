/*
 * Wraps the local content, author, bookmark and DRM catalogs behind one lazily created shared
 * instance, and the methods reuse the catalogs built once in the private constructor. Lookups fill
 * an example object with only the filter fields set, hand it to a catalog, and then take the first
 * or the only row. Reading progress is kept as a hidden LAST_STATE bookmark: each save first
 * deletes the LAST_STATE rows found for the book and then creates a fresh one, which getLastState
 * and getLastPosition read back. Removal walks stored contents by type, deletes their DRM rows,
 * files and content rows, and adds up the counts returned by FileHelper.
 */
package net.melsafen.jhub.service;

import android.content.Context;

import java.util.Date;
import java.util.List;

import app.util.DeviceUtils;

import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.DRM;
import net.melsafen.jhub.database.dao.ContentCatalog;

import org.geometerplus.zlibrary.text.view.k;
import org.geometerplus.zlibrary.text.view.t;

public class BookContentService {

	private static BookContentService instance;

	/**
	 * These catalog instances serve the lookups, searches and deletions below. saveCover is the
	 * only method that builds its own catalog.
	 */
	private net.melsafen.jhub.database.dao.ContentCatalog contentDao;
	private net.melsafen.jhub.database.dao.AuthorCatalog authorDao;
	private net.melsafen.jhub.database.dao.BookmarkCatalog bookmarkDao;
	private net.melsafen.jhub.database.dao.DrmCatalog drmDao;

	private BookContentService() {
		contentDao = new net.melsafen.jhub.database.dao.ContentCatalog();
		authorDao = new net.melsafen.jhub.database.dao.AuthorCatalog();
		bookmarkDao = new net.melsafen.jhub.database.dao.BookmarkCatalog();
		drmDao = new net.melsafen.jhub.database.dao.DrmCatalog();
		new net.melsafen.jhub.database.dao.CoverCatalog();
	}

	/**
	 * Creates the shared instance on the first call, and every later call returns that same
	 * object, so all callers share its catalogs.
	 */
	public static BookContentService getInstance() {
		if (instance == null) {
			instance = new BookContentService();
		}

		return instance;
	}

	// Deletes every stored book and magazine together with their files.
	public int getBookSize() {
		// Adds up the values returned by each FileHelper deletion, first per content and then from
		// the final cleanBookFiles sweep.
		int sum = 0;

		String[] filter = new String[] { "MAGAZINE", "BOOK", "PBOOK",
				"EBOOK" };
		// There is no order and no key, so searchContentsByName takes its unfiltered branch and
		// passes true as the order flag.
		List<Content> bookList = searchContentsByName(filter, null, null);
		for (Content book : bookList) {
			// Each call also deletes the content row and its DRM record, so the list is read once
			// up front and is not queried again.
			sum += getContentSize(book);
		}

		// The sweep runs after the per-content deletes, and its count goes into the same total.
		sum += net.melsafen.jhub.service.file.FileHelper.cleanBookFiles();

		return sum;
	}

	// Deletes the content, its DRM record and its files.
	public int getContentSize(Content book) {
		// The DRM row is removed by the book's uuid before any file work. This also happens for
		// types that get no files deleted below.
		drmDao.deleteByUuid(book.getUuid());

		int sum = 0;

		// Text book types delete only the files listed by uuid, with the flag false. MAGAZINE is
		// handled on its own. Any other type deletes no files but still loses its DRM and content
		// rows.
		if (ContentCatalog.isTextBookType(book.getType()))
			sum += net.melsafen.jhub.service.file.FileHelper.deleteFiles(
					net.melsafen.jhub.service.file.FileHelper
							.listBookFilesById(book.getUuid()), false);
		else if ("MAGAZINE".equals(book.getType())) {

			// Magazines with data format 1 also have their folder files deleted, with the flag
			// true, before the per-uuid files that every magazine loses.
			if (book.getDataFormat() == 1) {
				sum += net.melsafen.jhub.service.file.FileHelper
						.deleteFiles(net.melsafen.jhub.service.file.FileHelper
								.listBookFolderFiles(book.getUuid()), true);
			}

			sum += net.melsafen.jhub.service.file.FileHelper.deleteFiles(
					net.melsafen.jhub.service.file.FileHelper
							.listBookFilesById(book.getUuid()), false);
		}

		// The content row is deleted last, after its DRM row and files.
		contentDao.delete(book);

		return sum;
	}

	/**
	 * Passes the paging and direction arguments unchanged to the bookmark catalog.
	 */
	public List<Bookmark> getBookmarkPage(long bookId, boolean desc, int page,
			int size) {
		return bookmarkDao.findBookmarks(bookId, desc, page, size);
	}

	@Deprecated
	public List<String> findLegacyFiles(Context context, Content book) {
		return null;
	}

	/**
	 * A null key becomes an empty string. The normalized key is then wrapped in percent signs as a
	 * LIKE pattern for searchByAuthorName.
	 */
	public List<Content> searchContents(String[] type, String nameKey) {
		if (nameKey == null)
			nameKey = "";

		nameKey = "%" + DeviceUtils.normalizePersianChars(nameKey) + "%";

		return contentDao.searchByAuthorName(type, nameKey);
	}

	public List<Content> searchContentsByName(String[] type, String orderBy,
			String key) {
		// A null or empty key selects the unfiltered query. Otherwise the key is normalized and
		// wrapped as %key%. In both branches the flag is true only when orderBy is null or
		// CON_NAME. For example, orderBy null with key "abc" calls findByTypesOrderedLike(type,
		// null, "%" + normalized "abc" + "%", true).
		if (key == null || key.length() == 0) {
			if (orderBy == null || orderBy.equals("CON_NAME"))
				return contentDao.findByTypesOrdered(type, orderBy, true);
			else
				return contentDao.findByTypesOrdered(type, orderBy, false);
		} else {

			key = "%" + DeviceUtils.normalizePersianChars(key) + "%";

			if (orderBy == null || orderBy.equals("CON_NAME"))
				return contentDao.findByTypesOrderedLike(type, orderBy, key,
						true);
			else
				return contentDao.findByTypesOrderedLike(type, orderBy, key,
						false);
		}
	}

	public Content getContent(long uuid) {
		// The lookup is limited to ContentCatalog.bookTypes(). Null comes back both when nothing
		// matches and when more than one row matches.
		List<Content> content = contentDao.findByUuid(uuid,
				net.melsafen.jhub.database.dao.ContentCatalog.bookTypes());

		if (content != null && content.size() == 1)
			return content.get(0);

		return null;
	}

	public void saveLastState(long bookId, int pageNum) {
		// This first bookmark is only a query example: its type and book id select the LAST_STATE
		// rows to remove.
		Bookmark bm = new Bookmark();
		bm.setType("LAST_STATE");

		bm.setContent(new Content(bookId));

		List<Bookmark> anotherLastStates = bookmarkDao.findByExample(bm);
		// All earlier last states are deleted before the new one is created, so getLastState,
		// which returns the first match, reads the fresh row.
		for (Bookmark bookmark : anotherLastStates) {
			bookmarkDao.delete(bookmark);
		}

		bm = new Bookmark();
		bm.setTitle("Last State");
		bm.setDescription("");
		bm.setType("LAST_STATE");
		bm.setChapter(0);
		// The page number is stored as text in the path, so page 42 becomes "42". The chapter is
		// fixed at 0 and the bookmark is hidden.
		bm.setPath(String.valueOf(pageNum));
		bm.setInsertDate(new Date().getTime());
		bm.setVisible(false);
		bm.setContent(new Content(bookId));

		bookmarkDao.create(bm);
	}

	/**
	 * Runs the same delete-then-create sequence as saveLastState, but stores a chapter and a
	 * dotted path instead of a single page. The description is left unset here.
	 */
	public void saveLastStateWithPath(long bookId, int chapter,
			List<Integer> path) {
		Bookmark bm = new Bookmark();
		bm.setType("LAST_STATE");

		bm.setContent(new Content(bookId));

		List<Bookmark> anotherLastStates = bookmarkDao.findByExample(bm);
		for (Bookmark bookmark : anotherLastStates) {
			bookmarkDao.delete(bookmark);
		}

		bm = new Bookmark();
		bm.setTitle("Last State");
		bm.setType("LAST_STATE");
		bm.setChapter(chapter);
		// joinPath needs at least one element. For example, [3, 7, 1] is stored as "3.7.1".
		bm.setPath(joinPath(path));
		bm.setInsertDate(new Date().getTime());
		bm.setVisible(false);
		bm.setContent(new Content(bookId));

		bookmarkDao.create(bm);
	}

	/**
	 * Stores the position as three indices instead of a path. Chapter, path and description are
	 * not set.
	 */
	public void saveLastPosition(long bookId, t position) {
		Bookmark bm = new Bookmark();
		bm.setType("LAST_STATE");

		bm.setContent(new Content(bookId));

		List<Bookmark> anotherLastStates = bookmarkDao.findByExample(bm);
		for (Bookmark bookmark : anotherLastStates) {
			bookmarkDao.delete(bookmark);
		}

		bm = new Bookmark();
		// a(), b() and c() are saved as the char, element and paragraph index. getLastPosition
		// reads them back in paragraph, element, char order.
		bm.setStartCharIndex(position.a());
		bm.setStartElementIndex(position.b());
		bm.setStartParagraphIndex(position.c());
		bm.setType("LAST_STATE");
		bm.setVisible(false);
		bm.setTitle("Last State");
		bm.setContent(new Content(bookId));
		bm.setInsertDate(new Date().getTime());

		bookmarkDao.create(bm);
	}

	/**
	 * Creates a visible, non-highlighted GENERAL bookmark. Unlike the last-state savers it deletes
	 * nothing first, so repeated calls add more rows.
	 */
	public void addBookmark(String title, String description, long bookId, int page) {
		Bookmark bm = new Bookmark();
		bm.setTitle(title);
		bm.setDescription(description);
		bm.setType("GENERAL");
		bm.setChapter(0);
		bm.setPath(String.valueOf(page));
		bm.setInsertDate((new Date()).getTime());

		bm.setContent(new Content(bookId));
		bm.setVisible(true);
		bm.setHighlight(false);

		bookmarkDao.create(bm);
	}

	/**
	 * This variant stores a chapter and a dotted path built by joinPath, so pages must hold at
	 * least one element.
	 */
	public void addNamedBookmark(String name, long uuid, int chapter,
			String text, List<Integer> pages) {
		Bookmark bm = new Bookmark();
		bm.setTitle(name);
		bm.setDescription(text);
		bm.setType("GENERAL");
		bm.setChapter(chapter);
		bm.setPath(joinPath(pages));
		bm.setInsertDate((new Date()).getTime());

		bm.setContent(new Content(uuid));
		bm.setVisible(true);
		bm.setHighlight(false);

		bookmarkDao.create(bm);
	}

	public void deleteBookmark(Bookmark bookmark) {
		bookmarkDao.delete(bookmark);
	}

	public void saveCover(Cover cover) {
		// A new CoverCatalog is built for each save rather than taken from a field.
		new net.melsafen.jhub.database.dao.CoverCatalog().create(cover);
	}

	public boolean isDrmValid(Long contentUuid) {
		DRM drm = BookContentService.getInstance().getDrm(contentUuid);
		// The DRM counts as valid when no limit date is stored, or when the limit, compared in
		// epoch milliseconds with the current time, is still ahead. A limit equal to now counts as
		// expired.
		return (drm.getLimitDate() == null || drm.getLimitDate() > System
				.currentTimeMillis());
	}

	public List<Bookmark> getAllBookmarks(long uuid) {
		return bookmarkDao.listRecentBookmarks(uuid);
	}

	public List<Integer> parseBookmarkPath(Bookmark bookmark) {
		return bookmarkDao.parsePath(bookmark);
	}

	/**
	 * For [3, 7, 1] the loop builds ".3.7.1", and substring(1) drops the leading dot to give
	 * "3.7.1". An empty list leaves an empty string, on which substring(1) throws, so callers pass
	 * at least one page.
	 */
	public static String joinPath(List<Integer> pages) {
		String s = "";
		for (Integer integer : pages) {
			s += "." + integer;
		}
		s = s.substring(1);
		return s;
	}

	public List<Author> getAuthors(Content content) {
		Author author = new Author();
		author.setContent(content);

		return authorDao.findByExample(author);
	}

	public void deleteContent(Long uuid) {
		// Only the bookmark catalog is called here, removing the bookmarks of the given book.
		bookmarkDao.deleteByBook(uuid);
	}

	public Bookmark getLastState(long bookId) {
		Bookmark bookmark = new Bookmark();
		bookmark.setType("LAST_STATE");
		bookmark.setContent(new Content(bookId));

		List<Bookmark> lastStates = bookmarkDao.findByExample(bookmark);
		// Returns the first matching LAST_STATE row, or null when none is found.
		if (lastStates != null && lastStates.size() > 0) {
			return lastStates.get(0);
		}

		return null;
	}

	public DRM getDrm(Long uuid) {
		DRM fil = new DRM();
		fil.setUuid(uuid);
		List<DRM> list = drmDao.findByExample(fil);

		// Takes the first row for the uuid even when several exist, and returns null when none
		// does.
		if (list != null && list.size() > 0) {
			return list.get(0);
		}

		return null;
	}

	public void saveBookmark(Bookmark bm) {
		bookmarkDao.create(bm);
	}

	public byte[] getDrmKey(Content content) {
		// Looks up the DRM row by the content's uuid and passes it to the catalog's decryptKey.
		return drmDao.decryptKey(getDrm(content.getUuid()));
	}

	public k getLastPosition(long uuid) {
		// Returns null when no last state is saved. Otherwise it builds a k from the paragraph,
		// element and char index, in that order.
		Bookmark lastState = getLastState(uuid);
		if (lastState != null) {
			return new k(lastState.getStartParagraphIndex(),
					lastState.getStartElementIndex(),
					lastState.getStartCharIndex());
		}

		return null;
	}
}
