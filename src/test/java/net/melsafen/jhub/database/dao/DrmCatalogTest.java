/*
 * Stores an eight-byte key encrypted with SecurityUtils.pbeCrypt, reads it back decrypted through
 * DrmCatalog, and deletes it by uuid. The round trip passes only if decryptKey undoes that
 * encryption.
 */
package net.melsafen.jhub.database.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import net.melsafen.jhub.content.model.DRM;
import net.melsafen.jhub.util.SecurityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A content's DRM key, stored encrypted as BookImporter stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmCatalogTest {

    @Test
    public void keyIsFoundDecryptedAndRemovedByUuid() throws Exception {
        byte[] key = { 9, 8, 7, 6, 5, 4, 3, 2 };
        DrmCatalog drms = new DrmCatalog();
        DRM drm = new DRM();
        drm.setUuid(42L);
        drm.setKey(SecurityUtils.pbeCrypt(key, 1));
        drms.create(drm);

        assertArrayEquals(key, drms.decryptKey(drms.findByUuid(42L)));
        drms.deleteByUuid(42L);
        assertNull(drms.findByUuid(42L));
    }
}
