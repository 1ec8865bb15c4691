/*
 * Exposes one permission name as a string constant, nested under a permission class.
 */
package app.renvetra;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="app.renvetra.permission.C2D_MESSAGE";
    }
}
