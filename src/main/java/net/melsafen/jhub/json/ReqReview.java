/*
 * Adds review details to ReqComment's fields: lists of pros and cons strings, six Integer marks
 * and a templateId. The marks are separate fields rather than a list, so each has its own getter
 * and setter and any of them may be left null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqReview extends ReqComment {

	/**
	 * Holds the given list itself; nothing here limits its length or filters out empty strings.
	 */
	private List<String> cons;

	private Integer mark1;

	private Integer mark2;

	private Integer mark3;

	private Integer mark4;

	private Integer mark5;

	private Integer mark6;

	private List<String> pros;

	private Long templateId;

	public List<String> getCons() {
		return cons;
	}

	public Integer getMark1() {
		return mark1;
	}

	public Integer getMark2() {
		return mark2;
	}

	public Integer getMark3() {
		return mark3;
	}

	public Integer getMark4() {
		return mark4;
	}

	public Integer getMark5() {
		return mark5;
	}

	public Integer getMark6() {
		return mark6;
	}

	public List<String> getPros() {
		return pros;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setCons(List<String> cons) {
		this.cons = cons;
	}

	public void setMark1(Integer mark1) {
		this.mark1 = mark1;
	}

	public void setMark2(Integer mark2) {
		this.mark2 = mark2;
	}

	public void setMark3(Integer mark3) {
		this.mark3 = mark3;
	}

	public void setMark4(Integer mark4) {
		this.mark4 = mark4;
	}

	public void setMark5(Integer mark5) {
		this.mark5 = mark5;
	}

	public void setMark6(Integer mark6) {
		this.mark6 = mark6;
	}

	public void setPros(List<String> pros) {
		this.pros = pros;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

}
