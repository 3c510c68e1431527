/*
 * Describes one download on top of ReqClientData's fields: the uuid and version wanted, an
 * optional part name, and a flag for counting it. It also carries the CRC, signature and version
 * given for a previous copy. All fields are boxed and start null, so any of them can be left out.
 */
package net.melsafen.jhub.json;

public class ReqDownload extends ReqClientData {

	/**
	 * Boolean object, so it has three states: true, false or unset (null).
	 */
	private Boolean countDownload;

	private String partName;

	private Long preCRC;

	private String preSignature;

	private Long preVersion;

	private Long uuid;

	private Long version;

	public Boolean getCountDownload() {
		return countDownload;
	}

	public String getPartName() {
		return partName;
	}

	public Long getPreCRC() {
		return preCRC;
	}

	public String getPreSignature() {
		return preSignature;
	}

	public Long getPreVersion() {
		return preVersion;
	}

	public Long getUuid() {
		return uuid;
	}

	public Long getVersion() {
		return version;
	}

	public void setCountDownload(Boolean countDownload) {
		this.countDownload = countDownload;
	}

	public void setPartName(String partName) {
		this.partName = partName;
	}

	public void setPreCRC(Long preCRC) {
		this.preCRC = preCRC;
	}

	public void setPreSignature(String preSignature) {
		this.preSignature = preSignature;
	}

	public void setPreVersion(Long preVersion) {
		this.preVersion = preVersion;
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

}
