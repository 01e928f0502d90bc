/*
 * Loads the seasons for a series index from the remote repository in viewModelScope and posts them
 * to the inherited menus LiveData. Failures go to the injected exception handler.
 */
package ui.seasons

import androidx.lifecycle.viewModelScope
import app.navigation.BaseViewModel
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import repository.RemoteRepository

class SeasonsNavigationViewModel(private val remoteRepository: RemoteRepository,
                       private val handler: CoroutineExceptionHandler) : BaseViewModel() {

    fun updateData(index: Int) {
        viewModelScope.launch(handler) {
            // Each call starts a new load; when calls overlap, the last to finish sets the menu.
            menus.postValue(remoteRepository.getSeasons(index))
        }
    }
}
