/*
 * A season is a menu entry whose data stays null, so selecting it opens nothing.
 */
package com.welbera.dataprovider.models

class Season(id: Int, title: String) : Menu(id, title)
