/*
 * Plain data holder pairing a boxed age, which reads null until set, with a system string.
 */
package net.melsafen.jhub.json;

public class SonAgeRate extends SonSuccess {
	private Integer age;
	private String system;

	public Integer getAge() {
		return age;
	}

	public String getSystem() {
		return system;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public void setSystem(String system) {
		this.system = system;
	}
}
