/*
 * Holds one public static final int identifier that other code reads by name.
 */
package app.ids.layout;

public final class LayoutIds {
    public final static int common_panel = 2131427596;
}
