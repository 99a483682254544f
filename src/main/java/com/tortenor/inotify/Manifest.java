/*
 * Holds a package-scoped permission name as a constant string.
 */
package com.tortenor.inotify;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tortenor.inotify.permission.C2D_MESSAGE";
    }
}
