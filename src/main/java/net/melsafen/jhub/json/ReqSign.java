/*
 * Request holding user account fields on top of ReqClientData: user name, password, first and last
 * name, email, cell phone number, birth date, sex, education, introduction, campaign id and a
 * gcmRegId.
 */
package net.melsafen.jhub.json;

import java.util.Date;

public class ReqSign extends ReqClientData {
    private String userName;
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    private String cellPhoneNo;
    /**
     * birthDate is a java.util.Date, which is mutable; the setter keeps the caller's instance, so
     * changing that Date afterwards changes this request too.
     */
    private Date birthDate;
    private String sex;
    private String education;
    private String introduction;
    /**
     * Boxed Long that stays null unless setCampaignId is called.
     */
    private Long campaignId;
    private String gcmRegId;

    /**
     * Each setter only assigns its field; no getter is declared, and none checks for null or empty
     * values.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCellPhoneNo(String cellPhoneNo) {
        this.cellPhoneNo = cellPhoneNo;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setCampaignId(Long campaignId) {
        this.campaignId = campaignId;
    }

    public void setGcmRegId(String gcmRegId) {
        this.gcmRegId = gcmRegId;
    }
}
