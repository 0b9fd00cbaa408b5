/*
 * Builds the product's version string and prints it from the command line, where version flags
 * print the version and anything else prints usage.
 */
package com.qualabex.proxy.xquery;

public class BuildInfo 
{
    public static String getFullVersion() 
    {
        // With the current constants this gives "<name> version 9.9 (build 178)"; the bracketed
        // suffix is added only when the extra text is non-null.
        String retVal = BuildInfoConstants.BUILD_INFO_NAME + " version " + BuildInfoConstants.BUILD_INFO_VERSION + " (build " + BuildInfoConstants.BUILD_INFO_BUILD + ")";
        if ( null != BuildInfoConstants.BUILD_INFO_EXTRA ) {
            retVal += " [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]";
        }
        return retVal;
    }

    public static void usage() 
    {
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
    
    public static void main(String[] args) 
    {
        // Arguments are checked in order and without regard to case; each version flag prints the
        // version once, and the first other argument prints usage and ends, so "-version x" prints
        // the version and then usage.
        if ( 0 < args.length ) {
            for ( int i = 0; i < args.length; i++ ) {
                if ( ! args[i].equalsIgnoreCase("-version") && ! args[i].equalsIgnoreCase("--version") ) {
                    usage();
                    return;
                }
                System.out.println(getFullVersion());
            }
        } else {
            usage();
        }
        return;
    }
}
