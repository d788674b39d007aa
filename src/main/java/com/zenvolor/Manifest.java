/*
 * Holds one permission name string for the app's cloud-to-device messages.
 */
package com.zenvolor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zenvolor.permission.C2D_MESSAGE";
    }
}
