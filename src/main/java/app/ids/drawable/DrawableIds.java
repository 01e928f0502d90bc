/*
 * Holds one public static final int identifier that other code reads by name.
 */
package app.ids.drawable;

public final class DrawableIds {
    public final static int ic_home = 2131428312;
}
