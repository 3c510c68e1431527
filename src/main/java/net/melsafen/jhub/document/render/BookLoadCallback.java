package net.melsafen.jhub.document.render;

/**
 * Told by BookRenderer once the chapter is laid out and its pages can be drawn; called on the
 * renderer's layout thread.
 */
public interface BookLoadCallback {
	void onBookPrepared();
}
