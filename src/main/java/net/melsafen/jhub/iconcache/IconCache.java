/*
 * Supplies one shared BaseIconCache whose entry limit is scaled to the heap.
 */
package net.melsafen.jhub.iconcache;

public class IconCache extends BaseIconCache {
    static BaseIconCache instance;
	private static int maxCount = 100;
	static {
		// Heap megabytes times 100/256, clamped to 10..100: 192 MB gives 75, 512 MB gives 200 then
		// 100, and 16 MB gives 6 then 10.
		int max = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
		maxCount = 100 * max / 256;
		maxCount = Math.max(10, maxCount);
		maxCount = Math.min(100, maxCount);
		System.out.println("Using " + maxCount + " as icon cache max count.");
	}

    public static BaseIconCache getInstance() {
        if (instance == null) {
            instance = new IconCache();
        }
        return instance;
    }

    public IconCache() {
        super(new EntryFactory(), maxCount);
    }
}
