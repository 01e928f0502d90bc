package app.data

import android.content.Context
import app.data.Catalogue
import com.welbera.dataprovider.models.Category
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * The synced categories with the user's parental locks, which are kept on the device. The flows
 * emit again whenever a lock changes; all lists every type (live, movie, series), else live only.
 */
class CategoryRepository(context: Context, private val catalogue: Catalogue) {

    private val prefs = context.getSharedPreferences("category_locks", Context.MODE_PRIVATE)
    private val locked = MutableStateFlow(prefs.getStringSet("locked", emptySet())!!.map(String::toInt).toSet())

    fun categoriesFlow(all: Boolean): Flow<List<Category>> = locked.map { ids ->
        catalogue.categories().filter { all || it.type == "live" }.map { it.copy(isLocked = it.id in ids) }
    }

    fun lockedCategoriesFlow(all: Boolean) = categoriesFlow(all).map { list -> list.filter { it.isLocked } }

    fun unlockedCategoriesFlow(all: Boolean) = categoriesFlow(all).map { list -> list.filter { !it.isLocked } }

    fun isLocked(categoryId: Int) = categoryId in locked.value

    suspend fun toggleCategoryLockState(category: Category) {
        val ids = if (category.id in locked.value) locked.value - category.id else locked.value + category.id
        prefs.edit().putStringSet("locked", ids.map(Int::toString).toSet()).apply()
        locked.value = ids
    }
}
