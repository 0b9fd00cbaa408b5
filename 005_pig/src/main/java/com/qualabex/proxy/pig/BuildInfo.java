package com.qualabex.proxy.pig;

/**
 * Class provides information about the build.
 */
public class BuildInfo {
    /**
     * Method to generate a single string for the full build info version string for
     * the build.
     *
     * The format of the full version string is:
     * {name} version {version} (build {build}) [{extra}]
     *
     * @return
     *    a string containing the full version string.
     */
    public static String getFullVersion() {
        // Built with the name, version and build number always present; the build number is an
        // int, so it is rendered as decimal text, e.g. "... version 1.6 (build 33)".
        String fullVersion = new String(BuildInfoConstants.BUILD_INFO_NAME 
                + " version " + BuildInfoConstants.BUILD_INFO_VERSION +
                " (build " + BuildInfoConstants.BUILD_INFO_BUILD + ")");

        // The bracketed suffix is only appended when extra text is defined; with a null value the
        // string ends at the closing parenthesis.
        if (null != BuildInfoConstants.BUILD_INFO_EXTRA) {
            fullVersion = fullVersion + " [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]";
        }

        return fullVersion;
    }

    public static void main(String[] args) {
        // Version is printed once per matching argument, so "-version --version" prints it twice.
        if (0 < args.length) {
            /* Each argument must be a version option; anything else shows the usage. */
            for (int index =0; index < args.length; index++) {

                if ((true == args[index].equalsIgnoreCase("-version"))
                    || (true == args[index].equalsIgnoreCase("--version"))) {
                    System.out.println(getFullVersion());
                } else {
                    // The first argument that is not a version option prints the usage and stops,
                    // so later arguments are never examined.
                    usage();
                    return;
                }
            }
        } else {
            /* Without arguments, output the usage to STDOUT. */
            usage();
        }
    }

    public static void usage() {
        System.out.println();
        // Together with the preceding println this emits two blank lines before the banner.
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
