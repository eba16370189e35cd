package com.solnovio.dasibogi2;

/**
 * Holds the custom permission name so code can refer to it as a constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solnovio.dasibogi2.permission.C2D_MESSAGE";
    }
}
