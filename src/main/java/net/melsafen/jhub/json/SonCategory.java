package net.melsafen.jhub.json;

import java.util.List;

/**
 * Catagory, used as a JSON object.
 */
public class SonCategory {

	/**
	 * Items in this catagory.
	 */
	private Integer itemcount;

	/**
	 * Id of this catagory.
	 */
	private Long id;

	/**
	 * Title of this catagory.
	 */
	private String title;

	/**
	 * Description of this catagory.
	 */
	private String description;

	/**
	 * Sunbordinate catagories of this catagory.
	 */
	private List<SonCategory> subs;

	/**
	 * Content icon version.
	 */
	private Long iconVersion;

	/**
	 * Icon UUID.
	 */
	private Long iconUUID;

	/**
	 * Uuids of products to show by default.
	 */
	private List<String> samples;

	private Boolean hasIcon;

	private Boolean showPage;

	public Boolean getHasIcon() {
		return hasIcon;
	}

	public Boolean getShowPage() {
		return showPage;
	}

	/**
	 * @return Description of this catagory
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return icon UUID
	 */
	public Long getIconUUID() {
		// The icon UUID is held as a Long, not as a UUID string.
		return iconUUID;
	}

	/**
	 * @return Content icon version
	 */
	public Long getIconVersion() {
		return iconVersion;
	}

	/**
	 * @return Id of catagory.
	 */
	public Long getId() {
		return id;
	}

	/**
	 * 
	 * @return Items in this catagory
	 */
	public Integer getItemcount() {
		// The boxed types let absent JSON values stay null, so callers must check before unboxing.
		return itemcount;
	}

	/**
	 * 
	 * @return Uuids of products to show by default
	 */
	public List<String> getSamples() {
		// Returns the stored list itself, so changes made by the caller affect this object. It may
		// be null.
		return samples;
	}

	/**
	 * 
	 * @return Subordinate catagories of this catagory
	 */
	public List<SonCategory> getSubs() {
		// Subcategories nest recursively to any depth. The list may be null when the JSON has
		// none.
		return subs;
	}

	/**
	 * 
	 * @return Title of this catagory
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 
	 * @param description
	 *            Description of this catagory
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 
	 * @param iconUUID
	 *            icon UUID
	 */
	public void setIconUUID(Long iconUUID) {
		this.iconUUID = iconUUID;
	}

	/**
	 * 
	 * @param iconVersion
	 *            Content icon version
	 */
	public void setIconVersion(Long iconVersion) {
		this.iconVersion = iconVersion;
	}

	/**
	 * 
	 * @param id
	 *            Id of this catagory
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * 
	 * @param itemcount
	 *            Items in this catagory
	 */
	public void setItemcount(Integer itemcount) {
		this.itemcount = itemcount;
	}

	/**
	 * 
	 * @param samples
	 *            Uuids of products to show by default
	 */
	public void setSamples(List<String> samples) {
		this.samples = samples;
	}

	/**
	 * 
	 * @param subs
	 *            Subordinate catagories of this catagory
	 */
	public void setSubs(List<SonCategory> subs) {
		this.subs = subs;
	}

	/**
	 * 
	 * @param title
	 *            Title of this catagory
	 */
	public void setTitle(String title) {
		this.title = title;
	}

}
