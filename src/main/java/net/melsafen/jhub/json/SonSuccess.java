package net.melsafen.jhub.json;

import java.io.Serializable;
import java.util.List;

/**
 * Base of every response: a null or 0 error code means success; JSonService sets its own codes
 * (99, 98, 401, 460, 461) when the call itself fails.
 */
public class SonSuccess implements Serializable {
    private Integer errorCode;
    private String errorDetail;
    private List<String> warnings;
    private int itemType;

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
