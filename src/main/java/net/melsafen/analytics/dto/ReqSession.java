/*
 * Holds a session request as a ReqGeneric bean, describing the host device, the app build and the
 * session's time span. Every setter stores its argument without validation, copying or defaulting,
 * so any field that is never set stays null. Numeric fields use boxed types so that an unknown
 * value can be null instead of zero.
 */
package net.melsafen.analytics.dto;

import java.util.Date;

import net.melsafen.jhub.json.ReqGeneric;

public class ReqSession extends ReqGeneric {
    private String deviceIdent;
    private Integer hostApiLevel;
    private String hostBrand;
    private Integer hostDensity;
    /**
     * Long keeps the full 64-bit range and also allows null when the value is unknown.
     */
    private Long hostFeatureMask;
    private String hostLayout;
    private String hostModel;
    private Long hostNativeMask;
    private String imei;
    private String imsi;
    /**
     * The Date getters and setters hand over the same mutable reference, so changing a Date after
     * setting it changes what this request holds.
     */
    private Date lastDate;
    private Date startDate;
    private String packageName;
    private String versionName;
    private Long versionCode;
    /**
     * Each of the three tag strings is set on its own, and any of them may be left null.
     */
    private String tag;
    private String tag2;
    private String tag3;
    private String gaid;
    private Long preSession;

    public String getDeviceIdent() {
        return this.deviceIdent;
    }

    public Integer getHostApiLevel() {
        return this.hostApiLevel;
    }

    public String getHostBrand() {
        return this.hostBrand;
    }

    public Integer getHostDensity() {
        return this.hostDensity;
    }

    public Long getHostFeatureMask() {
        return this.hostFeatureMask;
    }

    public String getHostLayout() {
        return this.hostLayout;
    }

    public String getHostModel() {
        return this.hostModel;
    }

    public Long getHostNativeMask() {
        return this.hostNativeMask;
    }

    public String getImei() {
        return this.imei;
    }

    public String getImsi() {
        return this.imsi;
    }

    public Date getLastDate() {
        return this.lastDate;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public void setDeviceIdent(String deviceIdent) {
        this.deviceIdent = deviceIdent;
    }

    public void setHostApiLevel(Integer hostApiLevel) {
        this.hostApiLevel = hostApiLevel;
    }

    public void setHostBrand(String hostBrand) {
        this.hostBrand = hostBrand;
    }

    public void setHostDensity(Integer hostDensity) {
        this.hostDensity = hostDensity;
    }

    public void setHostFeatureMask(Long hostFeatureMask) {
        this.hostFeatureMask = hostFeatureMask;
    }

    public void setHostLayout(String hostLayout) {
        this.hostLayout = hostLayout;
    }

    public void setHostModel(String hostModel) {
        this.hostModel = hostModel;
    }

    public void setHostNativeMask(Long hostNativeMask) {
        this.hostNativeMask = hostNativeMask;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(Long versionCode) {
        this.versionCode = versionCode;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTag2(String tag2) {
        this.tag2 = tag2;
    }

    public void setTag3(String tag3) {
        this.tag3 = tag3;
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
    }

    public void setPreSession(Long preSession) {
        this.preSession = preSession;
    }
}
