/*
 * Holds the mobile number typed into R.id.editInputText of the Activity given to ActivityBinding;
 * StringLength marks it required under the label R.string.mtn_mobile_no, and PatternedText sets
 * persian to false.
 */
package net.melsafen.jhub.forms;

import android.app.Activity;

import app.binding.PatternedText;
import app.binding.ActivityBinding;
import app.validation.StringLength;

import net.melsafen.jhub.R;

public class MtnMobileForm extends ActivityBinding {

    @StringLength(labelId = R.string.mtn_mobile_no, required = true)
    @PatternedText(pattern = "", persian = false, viewid = R.id.editInputText)
    private String mobileNo;

    public MtnMobileForm(Activity activity) {
        super(activity);
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }
}
