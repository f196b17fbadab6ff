/*
 * Declares the package's custom permission name as a string constant.
 */
package com.alvalor.meeter;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.alvalor.meeter.permission.JPUSH_MESSAGE";
    }
}
