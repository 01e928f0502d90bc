/*
 * Value pairing an integer id with a drawable resource.
 */
package app.models

import androidx.annotation.DrawableRes

data class ActionItem(val id: Int, @DrawableRes val imageRes: Int)
