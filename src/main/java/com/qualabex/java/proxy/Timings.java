package com.qualabex.java.proxy;

public interface Timings
{
	/**
	 * The name is what each offset is recorded under.
	 */
	public void updateTimings( String name, long nanoOffset );
	/**
	 * The mark labels one write of the recorded timings.
	 */
	public void writeTimings( String mark );
}
