package app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches sections of the catalogue from the panel into the device's catalogue. */
class EpgRepository(private val api: PanelApi, private val catalogue: Catalogue) {

    enum class SyncResult { ERROR, COMPLETED_WITH_ERROR, COMPLETED }

    /** COMPLETED when every section came, COMPLETED_WITH_ERROR when some did, ERROR when none did. */
    suspend fun sync(sections: List<String> = ALL): SyncResult = withContext(Dispatchers.IO) {
        val fetched = sections.count { section ->
            runCatching { catalogue.save(section, api.get("/api/$section")) }.isSuccess
        }
        when (fetched) {
            sections.size -> SyncResult.COMPLETED
            0 -> SyncResult.ERROR
            else -> SyncResult.COMPLETED_WITH_ERROR
        }
    }

    companion object {
        val ALL = listOf("categories", "channels", "epg", "movies", "series", "favorites")
    }
}
