/*
 * Value holding a drawable icon resource, title and subtitle.
 */
package app.models

import androidx.annotation.DrawableRes

data class CardItem(@DrawableRes val iconRes: Int, val title: String, val subtitle: String)
