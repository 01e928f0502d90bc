package app.navigation

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welbera.dataprovider.models.Menu

open class BaseViewModel : ViewModel(), NavigationState {
    override var index = -1
    override var selected = -1
    override val menus = MutableLiveData<List<Menu>>()

    /** Marks an entry as the chosen one, so choosing it again does not reopen it. */
    fun select(position: Int) {
        selected = position
    }
}
