/*
 * Holds the fields of one item record as a mutable bean extending SonSuccess. Every field is a
 * boxed value or reference with a public getter and setter, and nothing is validated, derived or
 * defaulted, so any field that was never set reads back as null. Callers may read and write fields
 * in any order. The object keeps no invariant linking related fields such as cost, preCost and
 * paidCost, or time and expireDate. The only behaviour beyond storage is the nested State enum,
 * which supplies the values for the state field.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonItem extends SonSuccess {
    private Long uuid;
    private Long versionCode;

    private String title;
    private String contentType;

    private String author;
    private String url;

    /**
     * Both times are raw Long values with no unit or range check here. A null expireDate is stored
     * as is, and the class never compares it with time.
     */
    private Long time;
    private Long expireDate;

    /**
     * preCost, cost and paidCost are independent Long values, so setting one leaves the others
     * unchanged. Any difference or total between them has to be computed by the caller.
     */
    private Long preCost;
    private Long cost;

    private Integer runtime;

    private String versionName;
    private String publisher;
    private String packageName;
    private String type;

    private String shortDesc;
    private String coverDesc;

    /**
     * This flag and the Boolean flags below are boxed, so each can be true, false or null. Code
     * that writes if (item.getEmbed()) throws NullPointerException when the flag was never set.
     */
    private Boolean embed;
    /**
     * The setter stores the caller's list reference itself, so later changes to that list show
     * through getRequesters. A null list stays null.
     */
    private List<SonAccount> requesters;

    /**
     * Null until setState is called, because the enum supplies no default.
     */
    private State state;

    private Long assetId;
    private Boolean renewable;
    private Boolean consumed;
    /**
     * Both colours are plain Integer values with no range check; interpreting them is left to the
     * caller.
     */
    private Integer coverTextColor;
    private Integer coverBgColor;
    private Long paidCost;
    private String aboutType;
    private Long aboutUUID;
    private Long deric;
    private Boolean video;
    private Float frate;
    private Integer tcCount;
    private Long publisherId;
    private Boolean streamSupport;
    private Long point;
    private Boolean trial;
    private Boolean banned;

    private String purchaseToken;

    public String getAboutType() {
        return aboutType;
    }

    public Long getAboutUUID() {
        return aboutUUID;
    }

    public Long getAssetId() {
        return assetId;
    }

    public String getAuthor() {
        return author;
    }

    public Boolean getBanned() {
        return banned;
    }

    public Boolean getConsumed() {
        return consumed;
    }

    public String getContentType() {
        return contentType;
    }

    public Long getCost() {
        return cost;
    }

    public Integer getCoverBgColor() {
        return coverBgColor;
    }

    public String getCoverDesc() {
        return coverDesc;
    }

    public Integer getCoverTextColor() {
        return coverTextColor;
    }

    public Long getDeric() {
        return deric;
    }

    public Boolean getEmbed() {
        return embed;
    }

    public Long getExpireDate() {
        return expireDate;
    }

    public Float getFrate() {
        return frate;
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getPaidCost() {
        return paidCost;
    }

    public Long getPoint() {
        return point;
    }

    public Long getPreCost() {
        return preCost;
    }

    public String getPublisher() {
        return publisher;
    }

    public Long getPublisherId() {
        return publisherId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public Boolean getRenewable() {
        return renewable;
    }

    public List<SonAccount> getRequesters() {
        return requesters;
    }

    public Integer getRuntime() {
        return runtime;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public State getState() {
        return state;
    }

    public Boolean getStreamSupport() {
        return streamSupport;
    }

    public Integer getTcCount() {
        return tcCount;
    }

    public Long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getTrial() {
        return trial;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Long getUuid() {
        return uuid;
    }

    public Long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public Boolean getVideo() {
        return video;
    }

    public void setAboutType(String aboutType) {
        this.aboutType = aboutType;
    }

    public void setAboutUUID(Long aboutUUID) {
        this.aboutUUID = aboutUUID;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBanned(Boolean banned) {
        this.banned = banned;
    }

    public void setConsumed(Boolean consumed) {
        this.consumed = consumed;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCost(Long cost) {
        this.cost = cost;
    }

    public void setCoverBgColor(Integer coverBgColor) {
        this.coverBgColor = coverBgColor;
    }

    public void setCoverDesc(String coverDesc) {
        this.coverDesc = coverDesc;
    }

    public void setCoverTextColor(Integer coverTextColor) {
        this.coverTextColor = coverTextColor;
    }

    public void setDeric(Long deric) {
        this.deric = deric;
    }

    public void setEmbed(Boolean embed) {
        this.embed = embed;
    }

    public void setExpireDate(Long expireDate) {
        this.expireDate = expireDate;
    }

    public void setFrate(Float frate) {
        this.frate = frate;
    }

    /**
     * The parameter name pname differs from the field name, so the assignment needs no this
     * prefix. Renaming the parameter to packageName would require adding it.
     */
    public void setPackageName(String pname) {
        packageName = pname;
    }

    public void setPaidCost(Long paidCost) {
        this.paidCost = paidCost;
    }

    public void setPoint(Long point) {
        this.point = point;
    }

    public void setPreCost(Long preCost) {
        this.preCost = preCost;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setPublisherId(Long publisherId) {
        this.publisherId = publisherId;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setRenewable(Boolean renewable) {
        this.renewable = renewable;
    }

    public void setRequesters(List<SonAccount> requesters) {
        this.requesters = requesters;
    }

    public void setRuntime(Integer runtime) {
        this.runtime = runtime;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setStreamSupport(Boolean streamSupport) {
        this.streamSupport = streamSupport;
    }

    public void setTcCount(Integer tcCount) {
        this.tcCount = tcCount;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrial(Boolean trial) {
        this.trial = trial;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public void setVersionCode(Long versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVideo(Boolean video) {
        this.video = video;
    }

    /**
     * States the state field can hold. The trailing numbers match each constant's ordinal() in
     * declaration order, so STATE_SUBMISSION is 0 and STATE_REJECTED is 6. Inserting or reordering
     * constants shifts these ordinals for any code that relies on them.
     */
    public enum State {
        STATE_SUBMISSION, // 0
        STATE_CONVERT, // 1
        STATE_CONTENT, // 2
        STATE_ACTIVE, // 3
        STATE_TERMINATED, // 4
        STATE_EXPIRED, // 5
        STATE_REJECTED, // 6
        /**
         * STATE_GONE has no number written beside it, but as the last constant its ordinal is 7.
         * Any constant added after it would start at 8.
         */
        STATE_GONE;

    }

}
