package com.qualabex.java.proxy;

public interface Timings
{
	/**
	 * The name is what each time is recorded under.
	 */
	public void updateTimings( String name, long millis );
	/**
	 * The recorded timings are written through the logger of this name.
	 */
	public void writeTimings( String loggerName );
}
