package app.data

import app.utils.TimeUtils
import com.welbera.dataprovider.models.Program

class ProgramRepository(private val catalogue: Catalogue) {

    /** The programme of that guide channel that is on now, or null. */
    suspend fun getCurrentProgram(epgChannelId: String): Program? {
        val now = TimeUtils.now()
        return catalogue.programs().firstOrNull { it.epgChannelId == epgChannelId && now >= it.start && now < it.end }
    }
}
