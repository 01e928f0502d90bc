/*
 * Holds the category list for the lock dialog and sends lock toggles to the repository. updateData
 * picks a flow by type and pushes every emission into categories. Toggles run on the IO
 * dispatcher, and both coroutines send failures to the injected handler.
 */
package parental.categories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ext.SingleLiveEvent
import com.welbera.dataprovider.models.Category
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.data.CategoryRepository

class ParentalCategoriesViewModel(
    private val repository: CategoryRepository,
    private val handler: CoroutineExceptionHandler
) : ViewModel() {

    val categories = SingleLiveEvent<List<Category>>()

    fun toggleCategoryLockState(category: Category) = viewModelScope.launch(Dispatchers.IO + handler) {
        repository.toggleCategoryLockState(category)
    }

    fun updateData(type: Int) {
        viewModelScope.launch(handler) {
            // 1 selects locked categories, 2 selects unlocked ones, and any other value selects
            // all.
            when(type
            ) {
                1 -> repository.lockedCategoriesFlow(true)
                2 -> repository.unlockedCategoriesFlow(true)
                else -> repository.categoriesFlow(true)
            }.collect {
                // Setting value directly works because this coroutine keeps viewModelScope's main
                // dispatcher, unlike the IO toggle.
                categories.value = it
            }
        }
    }
}
