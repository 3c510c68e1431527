/*
 * Response holding three string lists, purchases, skus and signatures; nothing here checks that
 * their sizes match.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonPurchaseList extends SonSuccess {
    private List<String> purchases;
    private List<String> skus;
    private List<String> signatures;

    public List<String> getPurchases() {
        return purchases;
    }

    public List<String> getSkus() {
        return skus;
    }

    public List<String> getSignatures() {
        return signatures;
    }
}
