/*
 * Holds one integer resource identifier as a compile-time constant.
 */
package app.resources;

public final class IntegerIds {
    /**
     * A static final int constant, so Java inlines it at each use.
     */
    public static final int resourceId = 2131165273;
}
