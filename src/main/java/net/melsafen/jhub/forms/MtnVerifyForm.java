/*
 * Holds the verification code from R.id.editInputText of the given Activity; StringLength labels
 * it R.string.mtn_verify_code, marks it required and sets minlen to 4, so a three-character code
 * falls under the minimum.
 */
package net.melsafen.jhub.forms;

import android.app.Activity;

import app.binding.PatternedText;
import app.binding.ActivityBinding;
import app.validation.StringLength;

import net.melsafen.jhub.R;

public class MtnVerifyForm extends ActivityBinding {

    @StringLength(labelId = R.string.mtn_verify_code, minlen = 4, required = true)
    @PatternedText(pattern = "", persian = false, viewid = R.id.editInputText)
    private String mtnCode;

    public MtnVerifyForm(Activity activity) {
        super(activity);
    }

    public String getMtnCode() {
        return mtnCode;
    }

    public void setMtnCode(String mtnCode) {
        this.mtnCode = mtnCode;
    }
}
