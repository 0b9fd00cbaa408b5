/*
 * Builds a one-line version string from the build constants and offers a small command line that
 * prints it. Each version flag prints the version, while no arguments or any other argument prints
 * usage text instead; both paths read the same constants through getFullVersion.
 */
package com.qualabex.proxy.txtmine;

/**
 * Text-Mine build information
 */
public class BuildInfo
{
    /**
     * Returns the full version string
     * @return full version string
     */
    public static String getFullVersion()
    {
        // With the current constants this yields "QualaBex Java Proxy Text Mining version 1.8
        // (build 46)".
        String fullVersion = BuildInfoConstants.BUILD_INFO_NAME
            + " version "
            + BuildInfoConstants.BUILD_INFO_VERSION
            + " (build "
            + BuildInfoConstants.BUILD_INFO_BUILD
            + ")";
        
        // The bracketed suffix is added only when the extra constant is non-null.
        if (null != BuildInfoConstants.BUILD_INFO_EXTRA)
        {
            fullVersion += " [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]";
        }
        
        return fullVersion;
    }
    
    /**
     * Class main function
     * @param args arguments passed to main
     */
    public static void main(String[] args)
    {
        if (0 < args.length)
        {
            for (int i = 0; i < args.length; i++)
            {
                if (args[i].equalsIgnoreCase("-version") || args[i].equalsIgnoreCase("--version"))
                {
                    System.out.println(getFullVersion());
                }
                else
                {
                    // Arguments are handled left to right, so "-version foo" prints the version
                    // and then the usage.
                    usage();
                    // Stops at the first unrecognised argument, so any later flags are ignored.
                    return;
                }
            }
        }
        else
        {
            usage();
        }
    }
    
    /**
     * Prints out the usage of this main function
     */
    public static void usage()
    {
        System.out.println();
        System.out.print(System.getProperty("line.separator"));
        System.out.println(BuildInfoConstants.BUILD_INFO_NAME + " Command Line");
        System.out.println(BuildInfo.getFullVersion());
        System.out.println();
        System.out.println("Usage: java " + BuildInfo.class.getName() + " [options]");
        System.out.println("Options:");
        System.out.println("-version"+ "\t"+ "Display version information");
        System.out.flush();
    }
}
