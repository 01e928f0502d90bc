/*
 * Supplies twelve built-in menu entries, each a negative number with a label, as the value of
 * getMenus() when it is still null.
 */
package app.menu;

import com.welbera.dataprovider.models.Menu;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import app.navigation.BaseViewModel;
import menus.MenuEntry;

public final class MenuViewModel extends BaseViewModel {

    /**
     * List order, not number order, sets entry order; each number from -3 to -14 appears exactly
     * once.
     */
    @NotNull
    private final ArrayList<Menu> defaultMenus = new ArrayList<>(Arrays.asList(new MenuEntry(-11, "Search"),
            new MenuEntry(-3, "Home"), new MenuEntry(-4, "Live TV"), new MenuEntry(-14, "Favourites"),
            new MenuEntry(-6, "Catchup TV"), new MenuEntry(-12, "Recording"), new MenuEntry(-5, "Sports Guide"),
            new MenuEntry(-7, "Movies"), new MenuEntry(-8, "TV Shows"), new MenuEntry(-9, "Appstore"),
            new MenuEntry(-13, "Theme Store"), new MenuEntry(-10, "Settings")));

    // Fills the menu list with the built-in entries if it has not been set yet.
    public final void loadDefaultMenus() {
        // Any non-null value, even an empty list, is kept, so repeat calls change nothing.
        if (getMenus().getValue() == null) {
            getMenus().setValue(defaultMenus);
        }
    }

}
