/*
 * Fixed name, version, build number and optional extra tag that BuildInfo joins into its version
 * string.
 */
package com.qualabex.hadoop.pig;

class BuildInfoConstants {
  private BuildInfoConstants() {
  }

  public static final String BUILD_INFO_NAME = "SAS Java Pig Core Wrapper";
  public static final String BUILD_INFO_VERSION = "1.7";
  public static final String BUILD_INFO_EXTRA = null;
  public static final int BUILD_INFO_BUILD = 44;
}
