/*
 * Top-level container that stacks its children vertically with no padding and forwards drawing to
 * each of them. hitTest and resolve are inverses: hitTest records the index path from this block
 * down to the hit child, and resolve walks such a path back to that block.
 */
package net.melsafen.jhub.document.block;

import android.graphics.Canvas;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.document.layout.Layout;
import net.melsafen.jhub.document.layout.PageArea;

public class DocumentBlock extends Block {
	private List<Layout> children = new ArrayList<Layout>();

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
		// resolve removes indexes from the front of the list, so the caller's list is emptied on
		// the way down.
		if (pos.size() > 0) {
			Integer i = pos.remove(0);
			return children.get(i).resolve(pos);
		}
		return this;
	}

	@Override
	public void layout(float y) {
		// Children of heights 40 and 60 laid out at y 0 start at 0 and 40, and the height becomes
		// 100.
		height = 0;
		this.y = y;

		for (Layout b : children) {
			b.layout(y + height);
			height += b.height;
		}
		Log.d("MaritaDocument", "Hi: " + height);
	}

	@Override
	public void draw(Canvas canvas, PageArea pa, float off) {
		for (Layout b : children) {
			b.draw(canvas, pa, off);
		}
	}
}
