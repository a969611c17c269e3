/*
 * Reports the component version from fixed parts joined into release, full and display strings;
 * run from the command line it prints the display string, or with -forbuild two build property
 * lines.
 */
package com.prilavia.nvx.rumi.quark;

public class Version {
	
	//=========================================
	// Version information
	//=========================================
	public final String getComponentName() { return "nvx-rumi-quark"; }
	public final int getMajorVersion() { return 4; }
	public final String getMinorVersion() { return "0"; }
	public final int getBuildNumber() { return 630; }

	/**
	 * Release joins major and minor with a dot, so 4 and "0" give "4.0"; the full version appends
	 * the build, giving "4.0.630".
	 */
	public final String getReleaseVersion() { return getMajorVersion()+"."+getMinorVersion(); }
	public final String getFullVersion() { return getReleaseVersion()+"."+getBuildNumber(); }	
	public final String getComponentString() { return getComponentName()+" v"+getReleaseVersion()+" (build "+getBuildNumber()+")"; }	
	public final String getComponentStringShort() { return getComponentName()+"-"+getFullVersion(); }	
	
	public Version() {}
	public Version(String[] args) {
		// Check for -forbuild switch
		if (!((args.length == 0) || (args.length == 1 && args[0].compareToIgnoreCase("-forbuild") == 0))) {
			throw new RuntimeException("[Incorrect usage] Usage: Version [-forbuild]");
		}
		
		// Display version info
		if (args.length == 1) {
			System.out.println("build.version="+getFullVersion());
			System.out.println("build.releaseversion="+getReleaseVersion());
		} else {
			System.out.println(getComponentString());
		}
	}
	
	/**
	 * Main
	 * 
	 * @param args args
	 */
    public static void main(String[] args) {
    	new Version(args);
    }
}
