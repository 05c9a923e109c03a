package com.cisco.scmscm.mng.clu.cmdl.p3stats;

import com.pcube.management.clu.cmdlineutils.CommonMain;

/**
 * <p>The class <code>P3stats</code> is used to display or reset the statistics
 * counters.<br>
 * Specifically, it is possible to display (1) the current value, (2) the
 * rate, and (3) the peak rate, of the monitored counters.</p>
 */
public class P3stats extends CommonMain
{
	/**
	 * Returns a string representation of the object.
	 *
	 * @return a string representation of the object.
	 */
	public String toString()
	{
		return super.toString();
	}
	
	/**
	 * Constructs a <code>P3stats</code> instance, with defaults.
	 */
	public P3stats()
	{ 
		// The parser decides which operation runs; this class only supplies it and the
		// configuration file names.
		super(new P3statsParser());
	}
	
	public String getDefaultConfFileResourceName()
	{
		return "p3stats.properties";
	}
	
	/**
	 * The same name is used for the bundled resource and for the configuration file on disk.
	 */
	public String getDefaultConfFileName()
	{
		return "p3stats.properties";
	}
}
