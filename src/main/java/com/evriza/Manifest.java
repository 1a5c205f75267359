package com.evriza;

/**
 * Permission names, each prefixed with the com.evriza package name.
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.evriza.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.evriza.permission.MAPS_RECEIVE";
    }
}
