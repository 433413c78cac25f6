package com.evteren;

/**
 * Holds the app's custom permission names as string constants.
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.evteren.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.evteren.permission.MAPS_RECEIVE";
    }
}
