/*
 * Response describing a version with a numeric versionCode, a versionName string and a
 * compatibilityLevel.
 */
package net.melsafen.jhub.json;

public class SonVersion extends SonSuccess {
    private Long versionCode;
    private String versionName;
    /**
     * Boxed Integer, null when never set.
     */
    private Integer compatibilityLevel;

    public Long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public Integer getCompatibilityLevel() {
        return compatibilityLevel;
    }
}
