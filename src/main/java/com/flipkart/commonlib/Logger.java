/*
 * Static logging wrappers that write either to standard output, when the JVM constant is true, or
 * to android.util.Log. Each level has a form that takes only a message and fills in DEFAULT_TAG,
 * and a form that takes a tag. Debug, info and verbose calls are filtered against the constant
 * LOG_LEVEL, which is set to INFO, while warn and error calls have no level check. Every method
 * returns Log's result, or 0 when output goes to stdout or the message is filtered out.
 */
package com.flipkart.commonlib;

/**
 * Logger Object to assist logging.
 */
public class Logger {

    /** Set this flag, it do the complete work of handling logs */
    public static final boolean JVM = false;
    /**
     * Tag used by every overload that has no tag argument.
     */
    public static final String DEFAULT_TAG = "Flyte";

    /*
     * -------------------------------------------------------------------------
     * Log level settings
     */
    public static final int LOG_LEVEL = android.util.Log.INFO;

    /*
     * Support normal logging method
     */
    public static int debug(String msg) {
        return debug(DEFAULT_TAG, msg);
    }

    public static int debug(String tag, String msg) {
        if (JVM) {
            System.out.println("[D] TAG: " + tag + "    MSG: " + msg);
            return 0;
        } else {
            // Android's DEBUG value is below INFO, so while LOG_LEVEL is INFO this test fails,
            // debug messages are dropped and 0 is returned.
            if (LOG_LEVEL <= android.util.Log.DEBUG) {
                return android.util.Log.d(tag, msg);
            } else {
                return 0;
            }
        }
    }

    public static int error(String msg) {
        return error(DEFAULT_TAG, msg);
    }

    public static int error(String tag, String msg) {
        if (JVM) {
            System.out.println("[E] TAG: " + tag + "    MSG: " + msg);
            return 0;
        } else {
            // Error messages skip the LOG_LEVEL check and always reach Log.e when JVM is false.
            return android.util.Log.e(tag, msg);
        }
    }

    public static int error(String msg, Throwable tr) {
        return error(DEFAULT_TAG, msg, tr);
    }

    public static int error(String tag, String msg, Throwable tr) {
        if (JVM) {
            System.out.println("[E] TAG: " + tag + "    MSG: " + msg + " "
                    + tr.toString());
            return 0;
        } else {
            return android.util.Log.e(tag, msg, tr);
        }
    }

    public static int info(String msg) {
        return info(DEFAULT_TAG, msg);
    }

    public static int info(String tag, String msg) {
        if (JVM) {
            System.out.println("[I] TAG: " + tag + "    MSG: " + msg);
            return 0;
        } else {
            // Passes at the INFO threshold, so info messages reach Log.i.
            if (LOG_LEVEL <= android.util.Log.INFO) {
                return android.util.Log.i(tag, msg);
            } else
                return 0;
        }
    }

    public static int verbose(String msg) {
        return verbose(DEFAULT_TAG, msg);
    }

    public static int verbose(String tag, String msg) {
        if (JVM) {
            System.out.println("[V] TAG: " + tag + "    MSG: " + msg);
            return 0;
        } else {
            // VERBOSE is the lowest Android level, so while LOG_LEVEL is INFO verbose messages,
            // including CrittercismReporter's markers, are not written.
            if (LOG_LEVEL <= android.util.Log.VERBOSE) {
                return android.util.Log.v(tag, msg);
            } else {
                return 0;
            }
        }
    }

    public static int warn(String msg) {
        return warn(DEFAULT_TAG, msg);
    }

    public static int warn(String tag, String msg) {
        if (JVM) {
            System.out.println("[W] TAG: " + tag + "    MSG: " + msg);
            return 0;
        } else {
            // Warnings, like errors, have no LOG_LEVEL check.
            return android.util.Log.w(tag, msg);
        }
    }

    public static int warn(String msg, Throwable tr) {
        return warn(DEFAULT_TAG, msg, tr);
    }

    public static int warn(String tag, String msg, Throwable tr) {
        if (JVM) {
            System.out.println("[W] TAG: " + tag + "    MSG: " + msg + " "
                    + tr.toString());
            return 0;
        } else {
            return android.util.Log.w(tag, msg, tr);
        }
    }
}
