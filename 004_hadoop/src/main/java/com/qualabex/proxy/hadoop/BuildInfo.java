/*
 * Prints a version line built from the package's build constants, either once per version flag on
 * the command line or inside a usage banner.
 */
package com.qualabex.proxy.hadoop;

public class BuildInfo {

    public static String getFullVersion() {

        String fullVersionName = BuildInfoConstants.BUILD_INFO_NAME + " " + "version " + BuildInfoConstants.BUILD_INFO_VERSION + " (build " + BuildInfoConstants.BUILD_INFO_BUILD + ")";
        // The bracketed tag is appended only when non-null, so with the current constants the
        // result ends in "version 1.6 (build 33)".
        if (null != BuildInfoConstants.BUILD_INFO_EXTRA)
            fullVersionName += " [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]";

        return fullVersionName;
    }

    public static void main(String[] args) {

        if (0 < args.length) {

            for (int i = 0 ; i < args.length ; ++i) {

                // Flags match case-insensitively, and the first other argument prints usage and
                // ends the loop, so "-version x" prints the version, then usage.
                if (args[i].equalsIgnoreCase("-version") || args[i].equalsIgnoreCase("--version"))
                    System.out.println(getFullVersion());
                else {
                    usage();
                    return;
                }
            }
        }
        else {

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
        System.out.println("-version" + "\t" + "Display version information");
        System.out.flush();
    }
}
