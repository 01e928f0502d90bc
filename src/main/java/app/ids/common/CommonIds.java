/*
 * Holds one public static final int identifier that other code reads by name.
 */
package app.ids.common;

public final class CommonIds {
    public final static int parent = 2131428028;
}
