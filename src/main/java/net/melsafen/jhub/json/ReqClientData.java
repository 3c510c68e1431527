/*
 * Holds sixteen device and network details as write-only fields, each with one setter and no
 * getter. Every field is a String or a boxed type, so one left unset stays null. ReqContent
 * extends this class, so content requests carry the same fields.
 */
package net.melsafen.jhub.json;

/**
 * Device details that DeviceInfo.fillClientData adds to the requests that need them.
 */
public class ReqClientData extends ReqGeneric {
    private String brand;
    private String model;
    private String fingerprint;
    /**
     * An Integer, not an int, so a request in which it was never set carries null instead of 0.
     */
    private Integer apiLevel;
    private String osRelease;
    private String androidId;
    private String userAgent;
    private String userGAId;
    private String layout;
    private String imei;
    private String netIdent;
    /**
     * The four mask fields are plain Long values; this class only holds them, and no setter checks
     * or combines them.
     */
    private Long nativeMask;
    private Long densityMask;
    private Long featureMask;
    private Long gpuMask;
    /**
     * Like the other fields, it is stored exactly as passed, with no formatting or check.
     */
    private String macAddress;

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setApiLevel(Integer apiLevel) {
        this.apiLevel = apiLevel;
    }

    public void setOsRelease(String osRelease) {
        this.osRelease = osRelease;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setUserGAId(String userGAId) {
        this.userGAId = userGAId;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setNetIdent(String netIdent) {
        this.netIdent = netIdent;
    }

    public void setNativeMask(Long nativeMask) {
        this.nativeMask = nativeMask;
    }

    public void setDensityMask(Long densityMask) {
        this.densityMask = densityMask;
    }

    public void setFeatureMask(Long featureMask) {
        this.featureMask = featureMask;
    }

    public void setGpuMask(Long gpuMask) {
        this.gpuMask = gpuMask;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
