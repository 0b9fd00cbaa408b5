package com.qualabex.hadoop;

public class BuildInfo {

	/**
	 * @return The full version string
	 */
	public static String getFullVersion() {
		
		// Example: name, " version 1.7 (build 44)", plus " [extra]" only when the extra field is
		// non-null.
		String fullVersion = BuildInfoConstants.BUILD_INFO_NAME + " version " + BuildInfoConstants.BUILD_INFO_VERSION + " (build " + BuildInfoConstants.BUILD_INFO_BUILD + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (null != BuildInfoConstants.BUILD_INFO_EXTRA)
			fullVersion = fullVersion + " [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		return fullVersion;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Sends the version to the console window
		
		if (0 < args.length) {
			// Every argument must be a version flag; the first other argument prints usage and
			// stops, so "-version x" prints the version, then usage.
			for (int i = 0; i < args.length; ++i) {
				if (args[i].equalsIgnoreCase("-version") || args[i].equalsIgnoreCase("--version")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				{
					System.out.println(getFullVersion());
					continue;
				}

				usage();
				return;
			}

			return;
		} else {
			// With no arguments, usage is printed, which itself includes the version.
			usage();
		}
	}

	/**
	 * Prints the usage to the console window
	 */
	public static void usage() {
		System.out.println();
		System.out.print(System.getProperty("line.separator")); //$NON-NLS-1$
		System.out.println(BuildInfoConstants.BUILD_INFO_NAME + " Command Line"); //$NON-NLS-1$
		System.out.println(getFullVersion());
		System.out.println();
		System.out.println("Usage: java " + BuildInfo.class.getName() + " [options]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		System.out.println("Options:"); //$NON-NLS-1$
		System.out.println("-version\tDisplay version information"); //$NON-NLS-1$
		System.out.flush();
	}

}
