/*
 * Stamps every instance with the app's version code and the numeric marketId string resource at
 * construction. The setters can overwrite both afterwards.
 */
package net.melsafen.jhub.json;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;

public class ReqGeneric {

    private Integer marketVersion;

    private Long marketPort;

    /**
     * Runs for every subclass and reads JHubApp.me, so that field must be set before any request
     * object is created. If the marketId string is not a whole number, Long.parseLong throws
     * NumberFormatException and no object is built.
     */
    public ReqGeneric() {
        marketVersion = GeneralUtil.getVersionCode(JHubApp.me);
        marketPort = Long.parseLong(JHubApp.me.getResources().getString(R.string.marketId));
    }

    public Long getMarketPort() {
        return marketPort;
    }

    public Integer getMarketVersion() {
        return marketVersion;
    }

    public void setMarketPort(Long marketPort) {
        this.marketPort = marketPort;
    }

    public void setMarketVersion(Integer marketVersion) {
        this.marketVersion = marketVersion;
    }

}
