/*
 * Wraps one Content item for a list, with a selection flag and a cover bitmap decoded on first
 * request. getCoverBitmap asks MediaService for the cover, decodes its icon bytes and keeps the
 * result, so later calls reuse it.
 */
package net.melsafen.jhub.jbook.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.db.model.Entity;

import java.io.ByteArrayInputStream;

import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.service.MediaService;

public class BookItems implements Entity {

    public Content content;
    public boolean selected;
    private Bitmap coverBitmap;

    public BookItems(Content content) {
        this.content = content;
        selected = false;
    }

    public Content getContent() {
        return content;
    }

    /**
     * Only a non-null bitmap is cached, so a missing cover, missing icon data or failed decode
     * leads to a new lookup on the next call.
     */
    public Bitmap getCoverBitmap() {
        if (coverBitmap == null) {
            Cover cover = MediaService.getInstance().getCover(content);
            if (cover != null) {
                byte[] iconData = cover.getIconData();
                if (iconData != null) {
                    try {
                        coverBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(iconData));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return coverBitmap;
    }

    /**
     * No id is stored: getId returns null and setId ignores its argument.
     */
    public Long getId() {
        return null;
    }

    public void setId(Long id) {

    }

    public boolean isSelected() {
        return selected;
    }
}
