package events

import app.navigation.NavigationEvent

/**
 * The season a user picked from a series' seasons; the main screen plays its episodes.
 */
class SeasonSelectedEvent(val seriesIndex: Int, val seasonId: Int) :
    NavigationEvent(null to null, null to null, false)
