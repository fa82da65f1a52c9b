package com.ca.arcflash.ha.vmwaremanager;

/**
 * Where LogSingleton sends its messages; the calling program hands one in.
 */
public interface WriteLogInterface {
	/**
	 * Implementations receive finished text and decide where errors and infos go.
	 */
	void printErrorLog(String msg);

	void printInfoLog(String msg);
}
