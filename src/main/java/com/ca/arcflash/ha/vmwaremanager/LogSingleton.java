/*
 * Process-wide logging front that forwards each message to the writer most recently set. Messages
 * are dropped while no writer is set.
 */
package com.ca.arcflash.ha.vmwaremanager;

public class LogSingleton { 
	private static final LogSingleton instance = new LogSingleton();

	/**
	 * Volatile so that a writer set on one thread is seen by the threads that log.
	 */
	private volatile WriteLogInterface writer;

	public static LogSingleton getInstance() {
		return instance;
	}

	public void setLogWriter(WriteLogInterface writer) {
		this.writer = writer;
	}

	public void printErrorLog(String msg) {
		if( writer != null ) {
			writer.printErrorLog(msg);
		}
	}

	public void printInfoLog(String msg) {
		if( writer != null ) {
			writer.printInfoLog(msg);
		}
	}
}
