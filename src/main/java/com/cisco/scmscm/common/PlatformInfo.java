/*
 * Captures the host operating system, CPU architecture and JVM memory figures as a serializable
 * value, either read from the running JVM or supplied by a caller.
 */
package com.cisco.scmscm.common;

import java.io.Serializable;
import java.util.Properties;

public class PlatformInfo implements Serializable {
	private String osType;
	private String osVersion;
	private String cpuArch;
    private String cpuType;
    private long vmFreeMemory;
    private long vmTotalMemory;
	
	public PlatformInfo() {
        // System properties are read once here, so the object keeps the values of that moment; a
        // property the JVM does not set leaves its field null.
        Properties prop=System.getProperties();
        osType=(String)prop.get("os.name");
        osVersion=(String)prop.get("os.version");
        cpuArch=(String)prop.get("os.arch");
        cpuType=(String)prop.get("sun.cpu.isalist");
        // Both memory figures are in bytes and are sampled once, so they do not follow later heap
        // changes.
        vmFreeMemory=Runtime.getRuntime().freeMemory();
        vmTotalMemory=Runtime.getRuntime().totalMemory();
    }
	
	/**
	 * Stores every value exactly as given, with no checks.
	 */
	public PlatformInfo(String osType, String osVersion, String cpuArch,String cpuType, long vmFreeMemory, long vmTotalMemory) {
		this.osType = osType;
		this.osVersion = osVersion;
		this.cpuArch = cpuArch;
		this.cpuType = cpuType;
		this.vmFreeMemory = vmFreeMemory;
		this.vmTotalMemory = vmTotalMemory;
	}
	public String getOsType() {
		return osType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getcpuArch() {
		return cpuArch;
	}
	public String getcpuType() {
		return cpuType;
	}
	public long getVmFreeMemory() {
		return vmFreeMemory;
	}
	public long getVmTotalMemory() {
		return vmTotalMemory;
	}
}
