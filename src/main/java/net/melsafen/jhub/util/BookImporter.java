/*
 * Imports a signed book archive into local storage and the database. importBook checks the
 * archive's signature, reads the key from a licence blob, and opens the book with that key. If the
 * book's uuid is not stored yet and its type is accepted, it copies the file into book storage,
 * then writes the DRM limits, the content row, its authors and a cover thumbnail. The blob layout
 * that importBook skims must match the one importDrm parses, since both read the same bytes. Any
 * failure surfaces as a ServiceException wrapping the cause.
 */
package net.melsafen.jhub.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

import app.calendar.SafeDateFormat;
import app.db.OrmLiteCatalog;
import app.log.LoggerFactory;
import net.melsafen.jhub.content.dom.DOMIdentification;
import net.melsafen.jhub.content.dom.DOMName;
import net.melsafen.jhub.content.model.Author;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.DRM;
import net.melsafen.jhub.database.dao.AuthorCatalog;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.database.dao.DrmCatalog;
import net.melsafen.jhub.exception.ServiceException;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.service.file.FileHelper;

public class BookImporter {

    /**
     * Signature checker built over the app's assets with the name "jbook"; importBook calls it
     * before reading anything from the archive.
     */
    private JarVerifier store;

    static {
        LoggerFactory.getInstance().getLogger("JBookImporter");
    }

    public BookImporter(AssetManager assetManager) {
        store = new JarVerifier(assetManager, "jbook");
    }

    /**
     * Copies src byte for byte into the storage file FileHelper gives for uuid; the output stream
     * is opened without append, so an existing file there is replaced.
     */
    private static void copyToStorage(File src, long uuid) throws IOException {
        FileChannel outChannel = null;
        FileChannel inChannel = null;
        // The source is opened first, so a missing source leaves the destination untouched.
        FileInputStream inputStream = new FileInputStream(src);
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(FileHelper.getBookFile(uuid));
        } catch (IOException e) {
            // If the destination cannot be opened, the already opened source is closed before the
            // error is rethrown.
            inputStream.close();
            throw e;
        }
        try {
            outChannel = outputStream.getChannel();
            inChannel = inputStream.getChannel();
            // A single transferTo from position 0 over the source's full size moves the data
            // channel to channel, with no read/write loop.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            // Closing happens in finally, so a failed transfer still releases both channels.
            if (outChannel != null)
                outChannel.close();
            if (inChannel != null)
                inChannel.close();
        }
    }

    /**
     * Parses the licence blob and stores its limits and key against uuid, updating the DRM row
     * when one is found. The layout is big-endian, as DataInputStream reads it: an 8-byte limit
     * date, a 4-byte play limit, a 4-byte forward limit, a 2-byte key length n, then n key bytes.
     * For example, a 16-byte key makes an 18 + 16 = 34-byte blob. A short blob throws
     * EOFException, and a negative length throws on the array allocation; both come out as
     * ServiceException.
     */
    public void importDrm(long uuid, byte[] in) throws ServiceException {
        try {
            // Save drm
            DrmCatalog drmCatalog = new DrmCatalog();
            DRM drm = drmCatalog.findByUuid(uuid);

            if (drm==null)
                drm = new DRM();

            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(in));
            drm.setLimitDate(dataInputStream.readLong());
            drm.setLimitPlay(dataInputStream.readInt());
            drm.setLimitForward(dataInputStream.readInt());
            int k_len = dataInputStream.readShort();
            byte[] keyBytes = new byte[k_len];
            dataInputStream.readFully(keyBytes);
            dataInputStream.close();

            // The key bytes pass through SecurityUtils.pbeCrypt with the argument 1, and that
            // result, not the raw bytes, is what gets stored.
            drm.setKey(SecurityUtils.pbeCrypt(keyBytes, 1));
            // uuid is set on every run, so a newly created DRM row is tied to the uuid it was
            // looked up by.
            drm.setUuid(uuid);


            // A null id marks a DRM row not stored yet; an existing row goes through update.
            if (drm.getId() == null)
                drmCatalog.create(drm);
            else
                drmCatalog.update(drm);
        } catch (Exception e) {
            throw new ServiceException("Unable to import book: ", e);
        }
    }

    /**
     * path and fileName locate the archive on disk, and in is the licence blob in the layout
     * importDrm parses. An archive whose uuid already has content is skipped without error, so a
     * repeated import neither overwrites nor fails.
     */
    public void importBook(File path, String fileName, byte[] in) throws ServiceException {
        try {
            File file = new File(path, fileName);
            // The signature check comes before any parsing of the blob or the archive and before
            // any storage.
            store.verifyJarSignature(file);

            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(in));
            // The three limit fields are read and discarded here, because only the key is needed
            // to open the book; importDrm re-reads the whole blob later.
            dataInputStream.readLong();
            dataInputStream.readInt();
            dataInputStream.readInt();
            int k_len = dataInputStream.readShort();
            byte[] keyBytes = new byte[k_len];
            dataInputStream.readFully(keyBytes);
            dataInputStream.close();

            // BookLoader opens the archive with the key bytes as read, not with the pbeCrypt
            // result that importDrm stores.
            BookLoader reader = new BookLoader(path, fileName, keyBytes);
            DOMIdentification domIdentification = reader.book.domIdentification;

            BookContentService bookDbService = BookContentService.getInstance();
            OrmLiteCatalog<Author> authorDbService = new AuthorCatalog();

            // Only a null from getContent leads to an import; an already stored uuid falls through
            // to the end of the method.
            if (bookDbService.getContent(domIdentification.uuid) == null) {
                // A missing type counts as a plain book; any type outside these five goes to the
                // ServiceException below.
                if (domIdentification.type == null
                        || "book".equals(domIdentification.type)
                        || "pbook".equals(domIdentification.type)
                        || "ebook".equals(domIdentification.type)
                        || "newspaper".equals(domIdentification.type)
                        || "magazine".equals(domIdentification.type)) {
                    // The file lands in book storage before any database write.
                    copyToStorage(file, domIdentification.uuid);

                    Bitmap thumb = reader.getCoverThumbnail();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Without a thumbnail the stream stays empty, and the cover gets a zero-length
                    // icon array.
                    if (thumb != null) {
                        thumb.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        // Only the JPEG bytes at quality 80 are kept, so the bitmap is recycled
                        // right after compression.
                        thumb.recycle();
                    }

                    Cover cover = new Cover();
                    cover.setIconData(stream.toByteArray());

                    Content content = new Content();
                    content.setUuid(domIdentification.uuid);
                    // newspaper and magazine both map to MAGAZINE; book and a null type map to
                    // BOOK.
                    if (domIdentification.type == null || "book".equals(domIdentification.type)) {
                        content.setType("BOOK");
                    } else if ("pbook".equals(domIdentification.type)) {
                        content.setType("PBOOK");
                    } else if ("ebook".equals(domIdentification.type)) {
                        content.setType("EBOOK");
                    } else if ("newspaper".equals(domIdentification.type) || "magazine".equals(domIdentification.type)) {
                        content.setType("MAGAZINE");
                    }
                    content.setDataFormat(reader.book.version);
                    content.setName(domIdentification.domTitle.value);
                    content.setPublisher(domIdentification.domPublish.publisher);
                    content.setInstallDate(new Date().getTime());

                    // DRM is stored under the same uuid before the content row is created.
                    importDrm(content.getUuid(), in);

                    // Date parse
                    if (domIdentification.domPublish.year != null && domIdentification.domPublish.getMonth() != null && domIdentification.domPublish.getDay() != null) {
                        // Month and day are joined as they are. For example, year 2015, month 3
                        // and day 7 give "2015/3/7", which is parsed with the pattern yyyy/MM/dd;
                        // the publish date is set only when all three parts are present.
                        String dateSrc =
                                domIdentification.domPublish.year + "/" +
                                        domIdentification.domPublish.getMonth() + "/" +
                                        domIdentification.domPublish.getDay();
                        Date publishDate = new SafeDateFormat("yyyy/MM/dd").parse(dateSrc);

                        content.setPublishDate(publishDate.getTime());
                    }

                    // The content row is created before the authors and the cover, since both are
                    // linked to it.
                    new ContentCatalog().create(content);

                    // Each author name gets its own row, with the name's post stored as its title.
                    if (domIdentification.domAuthor.domNames != null) {
                        for (DOMName name : domIdentification.domAuthor.domNames) {
                            Author author = new Author();
                            author.setName(name.value);
                            author.setTitle(name.post);
                            author.setContent(content);
                            authorDbService.create(author);
                        }
                    }
                    cover.setContent(content);

                    bookDbService.saveCover(cover);
                } else {
                    // This exception is raised inside the try, so the catch below wraps it again,
                    // and callers see it as the cause of the outer ServiceException.
                    throw new ServiceException("Unable to import book: Unknown type  " + domIdentification.type);
                }
            }
        } catch (Exception e) {
            throw new ServiceException("Unable to import book: ", e);
        }
    }
}
