/*
 * Result of an update check: a result code, optional update data with a mandatory flag, and a
 * dismissed flag the caller sets later. The one-argument constructor leaves the update data null
 * and mandatory false.
 */
package net.melsafen.jhub.util;

import net.melsafen.jhub.content.model.UpdateData;

public class UpdateResult {
    private int resultCode;
    private boolean dismissed;
    private boolean mandatory;
    private UpdateData updateData;

    public UpdateResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public UpdateResult(int resultCode, UpdateData updateData, boolean mandatory) {
        this.resultCode = resultCode;
        this.updateData = updateData;
        this.mandatory = mandatory;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public UpdateData getUpdateData() {
        return updateData;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isDismissed() {
        return dismissed;
    }

}
