/*
 * Response carrying a list of sku strings through getSkus.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonSkuDetails extends SonSuccess {
    private List<String> skus;

    public List<String> getSkus() {
        return skus;
    }
}
