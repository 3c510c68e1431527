/*
 * Bundles a label, a generic list of items, a LayoutInflater and a boxed flag behind plain getters
 * and setters, with no checks or copying; each field stays null until its setter is called.
 */
package net.melsafen.jhub.util;

import android.view.LayoutInflater;

import java.util.List;

public class DataHolder<G> {
	private String label;
	private List<G> items;
	private LayoutInflater inflater;
	private Boolean flag;

	public Boolean getFlag() {
		return flag;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void setFlag(Boolean flag) {
		this.flag = flag;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setItems(List<G> items) {
		this.items = items;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	public List<G> getItems() {
		return items;
	}

	public String getLabel() {
		return label;
	}
}
