package net.melsafen.jhub.views;

/**
 * An adapter that StretchGridView can cap: null shows every item.
 */
public interface MaxItemsAdapter {

	void setMaxItems(Integer maxItems);
}
