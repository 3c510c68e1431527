/*
 * Container for body and div elements. It lays its children out one under another between top and
 * bottom padding, and it skips drawing every child when the group lies outside the visible area.
 */
package net.melsafen.jhub.document.block;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.document.layout.Layout;
import net.melsafen.jhub.document.layout.PageArea;

public class GroupBlock extends Block {
	private List<Block> children = new ArrayList<Block>();

	@Override
	public void addChild(Block be) {
		children.add(be);
		be.setParent(this);
	}

	@Override
	public List<Integer> hitTest(float x, int y, List<Integer> ret) {
		int pos = 0;
		for (Layout b : children) {
			if (b.intersects(x, y)) {
				ret.add(pos);
				return b.hitTest(x, y, ret);
			}
			pos++;
		}

		return ret;
	}

	@Override
	public Layout resolve(List<Integer> pos) {
		if (pos.size() > 0) {
			Integer i = pos.remove(0);
			return children.get(i).resolve(pos);
		}

		return this;
	}

	@Override
	public void layout(float y) {
		// With p-t 10, children of heights 20 and 30, and p-d 5, the children start at y+10 and
		// y+30 and the height is 65.
		this.y = y;
		height = (Float) getStyle("p-t", 0f);
		for (Block c : children) {
			c.layout(y + height);
			height += c.height;
		}
		height += (Float) getStyle("p-d", 0f);
	}

	@Override
	public void draw(Canvas canvas, PageArea pa, float off) {
		if (!intersects(off, pa.height))
			return;

		for (Block c : children) {
			c.draw(canvas, pa, off);
		}
	}

}
