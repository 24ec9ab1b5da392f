/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant in a nested class.
 */
package com.drarodor.francaisfacile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.drarodor.francaisfacile.permission.C2D_MESSAGE";
    }
}
