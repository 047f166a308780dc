/*
 * Holds a custom permission name string declared under the app's own package.
 */
package org.dalsanix.macommune;

public final class Manifest {

    public static final class permission {
        /**
         * Permission required to receive messages.
         */
        public static final String C2D_MESSAGE = "org.dalsanix.macommune.permission.C2D_MESSAGE";
    }
}
