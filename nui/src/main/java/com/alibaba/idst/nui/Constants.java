package com.alibaba.idst.nui;

public class Constants {

	public enum LogLevel {
		LOG_LEVEL_VERBOSE,
		LOG_LEVEL_DEBUG,
		LOG_LEVEL_INFO,
		LOG_LEVEL_WARNING,
		LOG_LEVEL_ERROR,
		LOG_LEVEL_NONE;

		/** The level as the native engine numbers it. */
		public static int toInt(LogLevel level) {
			// Declaration order is the contract: reordering the constants changes the numbers sent
			// to native code, e.g. LOG_LEVEL_INFO is 2.
			return level.ordinal();
		}
	}

	/** Constant order matches the native state numbering, read back by ordinal. */
	public enum AudioState {
		STATE_OPEN,
		STATE_PAUSE,
		STATE_CLOSE
	}
}
