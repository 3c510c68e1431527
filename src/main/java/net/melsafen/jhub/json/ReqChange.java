/*
 * Reports an action string together with the package name, versionCode and gcmId it concerns.
 * Every field is a plain stored value, and ReqGeneric's constructor fills in the market version
 * and port.
 */
package net.melsafen.jhub.json;

public class ReqChange extends ReqGeneric {

	private String action;

	private String gcmId;

	private String packageName;

	private Integer versionCode;

	public String getAction() {
		return action;
	}

	public String getGcmId() {
		return gcmId;
	}

	public String getPackageName() {
		return packageName;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setGcmId(String gcmId) {
		this.gcmId = gcmId;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setVersionCode(Integer versionCode) {
		this.versionCode = versionCode;
	}

}
