package app.navigation

import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * Asks the main screen to show fragments in its menu pane (navContent) and content pane
 * (dataContent); a null class leaves that pane as it is.
 */
open class NavigationEvent(
    val navContent: Pair<Class<out Fragment>?, Bundle?>,
    val dataContent: Pair<Class<out Fragment>?, Bundle?>,
    val addToBackStack: Boolean
)
