package com.solnovio.dasibogi2;

/**
 * Holds the custom permission names so code can refer to them as constants.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solnovio.dasibogi2.permission.C2D_MESSAGE";
        public static final String WEB_CONTROLS="com.solnovio.dasibogi2.permission.WEB_CONTROLS";
    }
}
