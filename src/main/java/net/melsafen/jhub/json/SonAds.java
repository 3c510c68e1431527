/*
 * Holds one ad block: its style, colors, alignment, titles, text, a list of SonItem entries and an
 * optional SonBid. getItemViewType maps the style string to an int. prepareAds reshapes the item
 * list for that style and a given width, either cutting it or inserting a placeholder item at the
 * front. Both methods switch on the style, so it must be set before either is called; the nested
 * Style class holds the recognised names.
 */
package net.melsafen.jhub.json;

import android.content.Context;

import app.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.R;

public class SonAds extends SonSuccess {

	/**
	 * Shared by all instances; it is used only to log exceptions caught in prepareAds.
	 */
	private static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("SonAds");

	private Integer backColor;

	private String horizontalAlign;

	private Long id;

	private String intent;

	/**
	 * prepareAds may edit this list in place or replace it with a trimmed copy, so read it again
	 * through getItems after preparing.
	 */
	private List<SonItem> items;

	private String preTitle;

	private Integer rowHeight;

	private SonBid sonBid;

	private String style;

	private String subTitle;

	private Integer textColor;

	private String title;

	private String verticalAlign;

	private String type;

	private String text;

	private Boolean showContents;

	private Boolean fillToWidth;

	public Integer getBackColor() {
		return backColor;
	}

	public String getHorizontalAlign() {
		return horizontalAlign;
	}

	public Long getId() {
		return id;
	}

	public String getIntent() {
		return intent;
	}

	/**
	 * This method has no try, so a null style makes the String switch throw NullPointerException.
	 * ListScroll and ListCornerPictureScroll return the same value, as do List and
	 * ListCornerPicture. UnknownStyle and any unlisted name fall to the default.
	 */
	public int getItemViewType() {
		switch (getStyle()) {
		case Style.TitlePicture:
			return 560;
		case Style.Journal:
			return 134;
		case Style.ItemSingle:
			return 11;
		case Style.ItemJournal:
			return 124;
		case Style.ListScroll:
		case Style.ListCornerPictureScroll:
			return 557;
		case Style.ListNestedScroll:
			return 563;
		case Style.ListCategoryNestedScroll:
			return 564;
		case Style.ListPictureScroll:
			return 558;
		case Style.List:
		case Style.ListCornerPicture:
			return 12;
		case Style.ListPicture:
			return 559;
		case Style.RTBPicture:
			return 910;
		case Style.Picture:
			return 10;
		case Style.PictureRound:
			return 846;
		default:
			return 9876;
		}
	}

	public List<SonItem> getItems() {
		return items;
	}

	public String getPreTitle() {
		return preTitle;
	}

	public Integer getRowHeight() {
		return rowHeight;
	}

	public SonBid getSonBid() {
		return sonBid;
	}

	public String getStyle() {
		return style;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public Integer getTextColor() {
		return textColor;
	}

	public String getTitle() {
		return title;
	}

	public String getVerticalAlign() {
		return verticalAlign;
	}

	public String getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public Boolean getShowContents() {
		return showContents;
	}

	public Boolean getFillToWidth() {
		return fillToWidth;
	}

	public Boolean prepareAds(Context ctx, int horizontalWidth) {

		// number of items that fit in the given width, at least one
		int itemWidth = ctx.getResources().getDimensionPixelSize(R.dimen.store_recycler_items_width);
		// Example: a width of 1000 px with 300 px items gives 3.33, which rounds to 3. A width of
		// 100 px gives 0.33, which rounds to 0 and is raised to 1.
		int maxSize = Math.max(1, Math.round(horizontalWidth / (float) itemWidth));

		// The whole switch runs inside the try. A null style, a null or unmodifiable item list, or
		// an empty list for the single-item styles is therefore logged and returned as false
		// instead of escaping as an exception.
		try {
			switch (getStyle()) {

			case Style.ItemSingle:
			case Style.ItemJournal:
				// There is no break here, so after the list is cut to its first item these two
				// styles fall through to the shared break. An empty list makes subList(0, 1) throw
				// IndexOutOfBoundsException, which is caught below.
				setItems(new ArrayList<>(getItems().subList(0, 1)));
			case Style.Journal:
			case Style.Picture:
			case Style.PictureRound:
			case Style.RTBPicture:
			case Style.TitlePicture:
				break;
			case Style.List:

				// Example: with maxSize 3, five items are cut to the first three, while three or
				// fewer items leave the list as it is.
				if (getItems().size() > maxSize)
					setItems(new ArrayList<>(getItems().subList(0, maxSize)));
				break;
			case Style.ListCornerPicture:

				SonItem item1 = new SonItem();
				item1.setItemType(1);

				getItems().add(0, item1);

				// Example: maxSize 3 with four real items gives five entries. Since 4 > 3, the
				// list is cut to its first four entries: the placeholder and three real items.
				if (getItems().size() - 1 > maxSize)
					setItems(new ArrayList<>(getItems().subList(0, maxSize + 1)));

				break;
			case Style.ListCornerPictureScroll:
			case Style.ListNestedScroll:
			case Style.ListCategoryNestedScroll:

				// The scroll styles get the same front placeholder but no cut. Each call inserts
				// another placeholder, so the method must run only once per list.
				SonItem item2 = new SonItem();
				item2.setItemType(1);

				getItems().add(0, item2);

				break;
			case Style.ListPicture:

				SonItem item3 = new SonItem();
				item3.setItemType(2);

				// Same pattern as ListCornerPicture, with itemType 2 and the same cut to maxSize +
				// 1 entries.
				getItems().add(0, item3);

				if (getItems().size() - 1 > maxSize)
					setItems(new ArrayList<>(getItems().subList(0, maxSize + 1)));

				break;
			case Style.ListPictureScroll:

				SonItem item4 = new SonItem();
				item4.setItemType(2);

				getItems().add(0, item4);

				break;
			case Style.ListScroll:
				break;
			// Any style without a case, including UnknownStyle, leaves the items untouched and
			// returns false.
			default:
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("unable to prepareAds", e);
			return false;
		}

	}

	public void setBackColor(Integer backColor) {
		this.backColor = backColor;
	}

	public void setHorizontalAlign(String horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setIntent(String intent) {
		this.intent = intent;
	}

	public void setItems(List<SonItem> items) {
		this.items = items;
	}

	public void setPreTitle(String preTitle) {
		this.preTitle = preTitle;
	}

	public void setRowHeight(Integer rowHeight) {
		this.rowHeight = rowHeight;
	}

	public void setSonBid(SonBid sonBid) {
		this.sonBid = sonBid;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public void setTextColor(Integer textColor) {
		this.textColor = textColor;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	/**
	 * Each name is a compile-time String constant, which lets it serve as a case label in both
	 * switches above. Style values must match these names exactly, including case.
	 */
	public class Style {

		public static final String ItemJournal = "ItemJournal";

		public static final String ItemSingle = "ItemSingle";

		public static final String Journal = "Journal";

		public static final String List = "List";

		public static final String ListCategoryNestedScroll = "ListCategoryNestedScroll";

		public static final String ListCornerPicture = "ListCornerPicture";

		public static final String ListCornerPictureScroll = "ListCornerPictureScroll";

		public static final String ListNestedScroll = "ListNestedScroll";

		public static final String ListPicture = "ListPicture";

		public static final String ListPictureScroll = "ListPictureScroll";

		public static final String ListScroll = "ListScroll";

		public static final String Picture = "Picture";

		public static final String PictureRound = "PictureRound";

		public static final String RTBPicture = "RTBPicture";

		public static final String TitlePicture = "TitlePicture";

		public static final String UnknownStyle = "UnknownStyle";

	}

}
