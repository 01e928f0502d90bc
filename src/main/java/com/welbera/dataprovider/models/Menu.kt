package com.welbera.dataprovider.models

import app.navigation.NavigationEvent

/**
 * An entry of a menu list. data is the screen that selecting it opens, null for none.
 */
open class Menu(val id: Int, val title: String) {
    open val data: NavigationEvent?
        get() = null
}
