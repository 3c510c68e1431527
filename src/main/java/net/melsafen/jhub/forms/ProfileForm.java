/*
 * Carries a user profile for a ViewBinding over the given View: three spinners, five text values
 * bound through PersianBind and a birth date under BindLabel. Each spinner id carries a
 * SpinnerItem array under BindVisibility and a Long under BindValue. Only name and email have
 * StringLength with required = true, labelled by R.string.name and R.string.email; family, mobile
 * number and username have no length rule. Getters and setters store and return references
 * unchanged.
 */
package net.melsafen.jhub.forms;

import android.view.View;

import app.binding.BindLabel;
import app.binding.BindValue;
import app.binding.BindVisibility;
import app.binding.PersianBind;
import app.binding.ViewBinding;
import app.validation.StringLength;

import java.util.Date;

import net.melsafen.jhub.R;
import net.melsafen.ui.SpinnerItem;

public class ProfileForm extends ViewBinding {

    /**
     * The three lists are declared here and their Long partners further down; pairs match by view
     * id, for example sexList and sexId both on R.id.spinSex.
     */
    @BindVisibility(viewid = R.id.spinSex)
    private SpinnerItem[] sexList;

    @BindVisibility(viewid = R.id.spinEducation)
    private SpinnerItem[] educationList;

    @BindVisibility(viewid = R.id.spinIntroduction)
    private SpinnerItem[] introdcutionList;

    @BindValue(viewid = R.id.spinSex)
    private Long sexId;

    /**
     * Despite its List suffix this is the Long partner of educationList on R.id.spinEducation.
     */
    @BindValue(viewid = R.id.spinEducation)
    private Long educationListId;

    @BindValue(viewid = R.id.spinIntroduction)
    private Long introdcutionId;

    @StringLength(labelId = R.string.name, required = true)
    @PersianBind(viewid = R.id.editName, persian = false)
    private String name;

    @PersianBind(viewid = R.id.editFamily, persian = false)
    private String family;

    /**
     * mobileNo alone sets persian = true, and it sits on textMobileNumber; every other PersianBind
     * field sets it to false.
     */
    @PersianBind(viewid = R.id.textMobileNumber, persian = true)
    private String mobileNo;

    @StringLength(labelId = R.string.email, required = true)
    @PersianBind(viewid = R.id.editEmail, persian = false)
    private String email;

    /**
     * A Date, not a String, bound under BindLabel to R.id.editBirthDate.
     */
    @BindLabel(viewid = R.id.editBirthDate)
    private Date birthDate;

    /**
     * Bound to textUsername with persian = false and no length rule.
     */
    @PersianBind(viewid = R.id.textUsername, persian = false)
    private String username;

    public ProfileForm(View view) {
        super(view);
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public SpinnerItem[] getEducationList() {
        return educationList;
    }

    public Long getEducationListId() {
        return educationListId;
    }

    public String getEmail() {
        return email;
    }

    public String getFamily() {
        return family;
    }

    public Long getIntrodcutionId() {
        return introdcutionId;
    }

    public SpinnerItem[] getIntrodcutionList() {
        return introdcutionList;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getName() {
        return name;
    }

    public Long getSexId() {
        return sexId;
    }

    public SpinnerItem[] getSexList() {
        return sexList;
    }

    public String getUsername() {
        return username;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public void setEducationList(SpinnerItem[] educationList) {
        this.educationList = educationList;
    }

    public void setEducationListId(Long educationListId) {
        this.educationListId = educationListId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public void setIntrodcutionId(Long introdcutionId) {
        this.introdcutionId = introdcutionId;
    }

    public void setIntrodcutionList(SpinnerItem[] introdcutionList) {
        this.introdcutionList = introdcutionList;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSexId(Long sexId) {
        this.sexId = sexId;
    }

    public void setSexList(SpinnerItem[] sexList) {
        this.sexList = sexList;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
