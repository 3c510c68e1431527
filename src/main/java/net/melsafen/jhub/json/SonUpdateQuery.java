/*
 * Extends SonSuccess but declares only setters, for a package name and a version code; nothing
 * here reads them back.
 */
package net.melsafen.jhub.json;

public class SonUpdateQuery extends SonSuccess {
    private String packageName;
    private Long versionCode;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionCode(Long versionCode) {
        this.versionCode = versionCode;
    }
}
