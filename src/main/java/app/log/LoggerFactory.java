/*
 * Holds one process-wide root tag, set by initialize and read back by getInstance, and hands out
 * TagLogger objects that write to android.util.Log under a combined tag.
 */
package app.log;

import android.util.Log;

/***
 * Instead Using Android Default Logger use this class to access Log MethodS
 * 
 * 
 */
public class LoggerFactory {
	private static LoggerFactory instance;
	private String tag;

	public LoggerFactory(String tag) {
		super();
		this.tag = tag;
	}

	/**
	 * Throws IllegalStateException until initialize has run; a later initialize replaces the
	 * instance.
	 */
	public static LoggerFactory getInstance() {
		if (instance == null)
			throw new IllegalStateException("Initialize Factory First");
		return instance;
	}

	public static void initialize(String tag) {
		instance = new LoggerFactory(tag);
	}

	public TagLogger getLogger(String tag) {
		return new TagLogger(this.tag, tag);
	}

	/**
	 * Logger With Tag
	 */
	public static class TagLogger {

		private String subTag;
		private String tag;

		private TagLogger(String tag, String subTag) {
			super();
			this.tag = tag;
			this.subTag = subTag;
		}

		/**
		 * Each method logs under tag#subTag, e.g. root "App" with getLogger("Net") gives
		 * "App#Net", and returns what Log returns.
		 */
		public int debug(String msg) {
			return Log.d(tag + "#" + subTag, msg);
		}

		public int error(String msg, Throwable tr) {
			return Log.e(tag + "#" + subTag, msg, tr);
		}

		public int error(String msg) {
			return Log.e(tag + "#" + subTag, msg);
		}

		public int info(String msg, Throwable tr) {
			return Log.i(tag + "#" + subTag, msg, tr);
		}

		public int info(String msg) {
			return Log.i(tag + "#" + subTag, msg);
		}

		public int warn(String msg, Throwable tr) {
			return Log.w(tag + "#" + subTag, msg, tr);
		}

		public int warn(String msg) {
			return Log.w(tag + "#" + subTag, msg);
		}
	}

}
