/*
 * Exposes one permission name as a string constant under the nested permission class.
 */
package com.pelrera.app;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.pelrera.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
