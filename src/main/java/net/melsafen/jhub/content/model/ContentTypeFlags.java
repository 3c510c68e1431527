/*
 * Maps each content type name to a fixed bit mask and answers whether a type's mask shares any bit
 * with a mask the caller passes in. Types that share a mask give the same answers.
 */
package net.melsafen.jhub.content.model;

import java.util.HashMap;
import java.util.Map;

public class ContentTypeFlags {

	private static Map<String, Integer> flagsByType;

	static {
		flagsByType = new HashMap<String, Integer>();
		flagsByType.put("APP", 0x7d0);
		flagsByType.put("GAME", 0x7d0);
		flagsByType.put("MUSIC", 0x3d4);
		flagsByType.put("ABOOK", 0x3d4);
		flagsByType.put("BOOK", 0x3d4);
		flagsByType.put("MAGAZINE", 0x3d8);
		flagsByType.put("MOVIE", 0x3d0);
		flagsByType.put("CLIP", 0x3d0);
		flagsByType.put("GLOBAL", 0x3d4);
		flagsByType.put("BASKET", 0x1d4);
		flagsByType.put("AUTHOR", 0x1d4);
		flagsByType.put("POST", 0x100);
	}

	/**
	 * An unknown type, including null, returns false. For example, hasFlag("POST", 0x100) gives
	 * 0x100 & 0x100 = 0x100, which is nonzero, so it returns true, while hasFlag("POST", 0x4)
	 * returns false.
	 */
	public static boolean hasFlag(String type, int flags) {
		Integer integer;

		integer = flagsByType.get(type);
		if (integer == null)
			return false;

		return (integer & flags) != 0;
	}

}
