package net.melsafen.jhub.document.block;

import net.melsafen.jhub.document.layout.Layout;

/**
 * Tree node. setData ignores data by default; TextBlock overrides it to take paragraph text.
 */
public abstract class Block extends Layout {

	public abstract void addChild(Block be);

	public void setData(Object par1) {
	}

}
