/*
 * Holds the app's C2D_MESSAGE permission name as a code constant.
 */
package pl.drasavex.dhostingpl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="pl.drasavex.dhostingpl.permission.C2D_MESSAGE";
    }
}
