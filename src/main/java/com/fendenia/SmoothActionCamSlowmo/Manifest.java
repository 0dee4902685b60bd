/*
 * Exposes one permission name as a constant that other code can reference.
 */
package com.fendenia.SmoothActionCamSlowmo;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.SmoothActionCamSlowmo.permission.C2D_MESSAGE";
    }
}
