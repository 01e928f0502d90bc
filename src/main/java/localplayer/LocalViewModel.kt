/*
 * Exposes the local file's path from the navigation arguments.
 */
package localplayer

import ui.player.PositionViewModel

class LocalViewModel(private val args: LocalSettingsViewModel) : PositionViewModel() {
    fun filePath() = args.path()
}
