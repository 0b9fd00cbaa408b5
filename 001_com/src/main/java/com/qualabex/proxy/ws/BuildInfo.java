package com.qualabex.proxy.ws;

public class BuildInfo {
	
	/**
	 * Returns a fully qualified version representation string
	 * @return fully qualified version string
	 */
	public static String getFullVersion() {
		String fullVersion = BuildInfoConstants.BUILD_INFO_NAME + " version " +
				BuildInfoConstants.BUILD_INFO_VERSION + " (build " + BuildInfoConstants.BUILD_INFO_BUILD + ")";
		// The bracketed suffix appears only when BUILD_INFO_EXTRA is non-null, e.g. "... version
		// 1.7 (build 53)" without it.
		if (null != BuildInfoConstants.BUILD_INFO_EXTRA) 
			fullVersion = fullVersion + " [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]";
		return fullVersion;
	}

	/**
	 * Test hook for the Java Proxy; currently does nothing.
	 */
	private static void test() {
	}
	
	/**
	 * BuildInfo is the command line utility for the QualaBex Java Proxy
	 * Web Service Client. It prints fully qualified version information or
	 * runs the test hook; any other option prints the usage and stops.
	 * @param args Commandline parameters
	 */
	public static void main(String[] args) {
		// Options run in order, so "-version -test" prints the version and then runs the test
		// hook.
		if (0 < args.length) {
			for (int i=0; i < args.length; i++) {
				if ( (args[i].equalsIgnoreCase("-version")) || (args[i].equalsIgnoreCase("--version")) ) {
					System.out.println(getFullVersion());
				} else if ( (args[i].equalsIgnoreCase("-test")) || (args[i].equalsIgnoreCase("--test")) ) {
					test();
				} else {
					usage();
					return;
				}
			}
		} else {
			usage();
		}
	}
	
	/**
	 * Utility method for providing a fully qualified commandline usage explanation
	 */
	public static void usage() {
		System.out.println();
		// Together with the println above, this prints two blank lines before the banner.
		System.out.print(System.getProperty("line.separator"));
		System.out.println(BuildInfoConstants.BUILD_INFO_NAME + " Command Line");
		System.out.println(getFullVersion());
		System.out.println();
		// The class name is taken from the class itself and follows any rename or move.
		System.out.println("Usage: java " + BuildInfo.class.getName() + " [options]");
		System.out.println("Options:");
		System.out.println("-version\tDisplay version information");
		System.out.flush();
	}

}
