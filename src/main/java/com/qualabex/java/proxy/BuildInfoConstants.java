package com.qualabex.java.proxy;

/**
 * Constant values used for storing build information.
 *
 * @see BuildInfo
 */

class BuildInfoConstants {

    /**
     * The name of this build artifact.
     */

    public static final String BUILD_INFO_NAME = "QualaBex JNI Proxy";

    /**
     * The version of this build artifact.
     */

    public static final String BUILD_INFO_VERSION = "1.10"; 

    /**
     * Any extra data used to distinguish this build artifact.
     */

    public static final String BUILD_INFO_EXTRA = (null);

    /**
     * Build revision number of this build artifact.
     */

    public static final int BUILD_INFO_BUILD = 62;
    
    private BuildInfoConstants() {};
}
