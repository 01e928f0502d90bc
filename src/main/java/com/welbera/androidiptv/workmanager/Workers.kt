package com.welbera.androidiptv.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.component.AppComponent
import app.data.EpgRepository
import com.welbera.androidiptv.app.IPTVApplication
import org.json.JSONObject

/** Background work against the panel; a failed run is tried again later. */
abstract class PanelWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    protected val component: AppComponent
        get() = (applicationContext as IPTVApplication).component

    protected suspend fun sync(section: String) =
        if (component.epgRepository.sync(listOf(section)) == EpgRepository.SyncResult.COMPLETED) Result.success() else Result.retry()
}

/** Fetches the user's favourites. */
class FavoriteWorker(context: Context, params: WorkerParameters) : PanelWorker(context, params) {
    override suspend fun doWork() = sync("favorites")
}

/** Fetches what the user watched, and how far. */
class WatchStatusWorker(context: Context, params: WorkerParameters) : PanelWorker(context, params) {
    override suspend fun doWork() = sync("watch")
}

/** Fetches the guide. */
class SyncWorker(context: Context, params: WorkerParameters) : PanelWorker(context, params) {
    override suspend fun doWork() = sync("epg")
}

/** Fetches the user's outside live player setting (urlLive); empty plays live channels in the app. */
class ExternalPlayerWorker(context: Context, params: WorkerParameters) : PanelWorker(context, params) {
    override suspend fun doWork(): Result {
        val user = component.settings.user ?: return Result.failure()
        return runCatching {
            val answer = JSONObject(component.panelApi.login(user.username, user.password))
            component.settings.setLivePlayer(answer.getJSONObject("user").optString("live_player"))
            Result.success()
        }.getOrDefault(Result.retry())
    }
}
