/*
 * Holds one user's account data as a mutable bean extending SonSuccess: a ticket string, points
 * and other balances, wallets, flags, and personal profile fields. Every field is a boxed value or
 * reference with a getter and setter. Nothing is validated, formatted or derived, so unset fields
 * read back as null and callers must check before using them.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonSign extends SonSuccess {

    /**
     * Stored and returned exactly as set; the class never inspects or parses it.
     */
    private String ticket;
    private Long userPoints;
    private String userName;
    /**
     * userName and userNames are independent. Setting the list does not update the single name,
     * and setting the name does not update the list.
     */
    private List<String> userNames;
    private Long profileId;
    /**
     * A boxed Boolean. Writing if (sign.getSuperUser()) throws NullPointerException when the flag
     * was never set, whereas Boolean.TRUE.equals(sign.getSuperUser()) returns false.
     */
    private Boolean superUser;
    private List<SonWallet> wallets;
    /**
     * dericCredit, installmentDebit and userPoints are separate Long values; no balance is
     * computed from them here.
     */
    private Long dericCredit;
    private Long installmentDebit;
    private String type;
    private Long parsHubVersion;

    /**
     * The profile fields below are free-form. The phone, nationalId and email strings are not
     * checked for format, and cityName is not kept in step with cityId.
     */
    private String cellPhoneNo;
    private String cityName;
    private Long cityId;
    private String firstName;
    /**
     * A raw Long with no unit or range check. setBirthDate takes a lower-case birthdate parameter
     * and writes it to this field.
     */
    private Long birthDate;
    private String lastName;
    private String sex;
    private String education;
    private String introduction;
    private String nationalId;
    private String email;

    /**
     * mtnVerify and mtnNum are set independently, so a number may be present while the flag is
     * false or null.
     */
    private Boolean mtnVerify;
    private String mtnNum;
    private String telegramUser;

    /**
     * Boxed like the other flags, so it can be null.
     */
    private Boolean changeable;

    public Long getBirthDate() {
        return birthDate;
    }

    public String getCellPhoneNo() {
        return cellPhoneNo;
    }

    public Boolean getChangeable() {
        return changeable;
    }

    public Long getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public Long getDericCredit() {
        return dericCredit;
    }

    public String getEducation() {
        return education;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public Long getInstallmentDebit() {
        return installmentDebit;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMtnNum() {
        return mtnNum;
    }

    public Boolean getMtnVerify() {
        return mtnVerify;
    }

    public String getNationalId() {
        return nationalId;
    }

    public Long getParsHubVersion() {
        return parsHubVersion;
    }

    public Long getProfileId() {
        return profileId;
    }

    public String getSex() {
        return sex;
    }

    public Boolean getSuperUser() {
        return superUser;
    }

    public String getTelegramUser() {
        return telegramUser;
    }

    public String getTicket() {
        return ticket;
    }

    public String getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public Long getUserPoints() {
        return userPoints;
    }

    public List<SonWallet> getWallets() {
        return wallets;
    }

    public void setBirthDate(Long birthdate) {
        this.birthDate = birthdate;
    }

    public void setCellPhoneNo(String cellPhoneNo) {
        this.cellPhoneNo = cellPhoneNo;
    }

    public void setChangeable(Boolean changeable) {
        this.changeable = changeable;
    }

    public void setCityId(Long cityId) {
        this.cityId = cityId;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setDericCredit(Long dericCredit) {
        this.dericCredit = dericCredit;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setInstallmentDebit(Long installmentDebit) {
        this.installmentDebit = installmentDebit;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMtnNum(String mtnNum) {
        this.mtnNum = mtnNum;
    }

    public void setMtnVerify(Boolean mtnVerify) {
        this.mtnVerify = mtnVerify;
    }

    public void setNationalId(String nationalId) {
        this.nationalId = nationalId;
    }

    public void setParsHubVersion(Long parsHubVersion) {
        this.parsHubVersion = parsHubVersion;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setSuperUser(Boolean superUser) {
        this.superUser = superUser;
    }

    public void setTelegramUser(String telegramUser) {
        this.telegramUser = telegramUser;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The list reference is stored as given, so later edits made by the caller show through
     * getUserNames.
     */
    public void setUserNames(List<String> userNames) {
        this.userNames = userNames;
    }

    public void setUserPoints(Long userPoints) {
        this.userPoints = userPoints;
    }

    /**
     * Wallets work the same way: the caller's list is kept, not copied.
     */
    public void setWallets(List<SonWallet> wallets) {
        this.wallets = wallets;
    }

}
