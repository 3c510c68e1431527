/*
 * Response describing a redeemed article: article and asset ids, title, cost and a SonWallet.
 */
package net.melsafen.jhub.json;

public class SonRedeem extends SonSuccess {
    private Long articleId;
    private Long assetId;
    private String title;
    /**
     * Boxed Long, so it may be null.
     */
    private Long cost;
    private SonWallet wallet;

    public Long getArticleId() {
        return articleId;
    }

    public Long getAssetId() {
        return assetId;
    }

    public String getTitle() {
        return title;
    }

    public Long getCost() {
        return cost;
    }

    public SonWallet getWallet() {
        return wallet;
    }
}
