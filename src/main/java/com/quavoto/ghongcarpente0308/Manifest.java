/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package com.quavoto.ghongcarpente0308;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.quavoto.ghongcarpente0308.permission.C2D_MESSAGE";
        public static final String RECEIVE = "com.quavoto.ghongcarpente0308.permission.RECEIVE";
    }
}
