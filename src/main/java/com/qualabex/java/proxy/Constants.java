package com.qualabex.java.proxy;

/**
 * Error codes used by the supplemental Java classes found in the proxy server.
 */
public class Constants {

    public static final int DFJNI_EC_CLIENT_INVALID   = 101;
    public static final int DFJNI_EC_CLIENT_TIMEDOUT  = 102;
    public static final int DFJNI_EC_CLIENT_UNKNOWN   = 103;
    public static final int DFJNI_EC_EXCEPTION_RAISED = 104;
    public static final int DFJNI_EC_ILLEGAL_ARGUMENT = 105;
}
