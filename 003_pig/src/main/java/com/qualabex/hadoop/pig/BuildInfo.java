/*
 * Command-line entry point that prints a version string built from the BuildInfoConstants values,
 * or a usage text when there are no arguments or an argument other than -version or --version.
 */
package com.qualabex.hadoop.pig;

public class BuildInfo {
	
	public static String getFullVersion() {
	  String fullVersion = BuildInfoConstants.BUILD_INFO_NAME + " version " + BuildInfoConstants.BUILD_INFO_VERSION + " (build " + BuildInfoConstants.BUILD_INFO_BUILD + ")";	  
		// The extra tag is optional; while it is null the current constants give "<name> version
		// 1.7 (build 44)" with no bracketed part.
		if (null!=BuildInfoConstants.BUILD_INFO_EXTRA) {
		  fullVersion += " [" + BuildInfoConstants.BUILD_INFO_EXTRA+"]";
		}
		return fullVersion;
	}
	
	public static void main(String[] args) {
		if (0<args.length) {
			int i=0;
			// Each version flag prints the string again; the first other argument prints usage and
			// returns, so any arguments after it are ignored.
			while (i<args.length) {
				if(args[i].equalsIgnoreCase("-version")||
					 args[i].equalsIgnoreCase("--version")) {
					System.out.println(getFullVersion());
				} else {
					 usage();
					 return;
				}
				i++;
			}			
		} else {
			usage();
		}		
	}
	
	public static void usage() {
		System.out.println();
		System.out.print(System.getProperty("line.separator"));
	  System.out.println(BuildInfoConstants.BUILD_INFO_NAME + " Command Line");
	  System.out.println(getFullVersion());
	  System.out.println();
	  System.out.println("Usage: java " + BuildInfo.class.getName() + " [options]");
	  System.out.println("Options:");
		System.out.println("-version\tDisplay version information");
		System.out.flush();		
	}
	
}
