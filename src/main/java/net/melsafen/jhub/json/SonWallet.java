package net.melsafen.jhub.json;

public class SonWallet extends SonSuccess {

	private Long credit;
	private Long typeId;
	private String name;

	public Long getCredit() {
		return credit;
	}

	public String getName() {
		return name;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setCredit(Long credit) {
		this.credit = credit;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	/**
	 * Equality rests on typeId alone. A null argument, a null typeId or a non-SonWallet argument
	 * is never equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SonWallet)) {
			return false;
		}
		SonWallet other = (SonWallet) obj;
		return typeId != null && typeId.equals(other.typeId);
	}

	@Override
	public int hashCode() {
		return typeId == null ? 0 : typeId.hashCode();
	}

}
