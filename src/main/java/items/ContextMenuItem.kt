package items

import com.welbera.dataprovider.models.Menu

/**
 * A context menu entry; one with children opens a nested menu. Wrapping an item keeps its children.
 */
class ContextMenuItem(
    menu: Menu,
    val children: List<Menu> = (menu as? ContextMenuItem)?.children.orEmpty()
) : Menu(menu.id, menu.title)
