/*
 * Opens a dialog that lists categories so their locks can be toggled. It connects the injected
 * adapter's callback to the view model and fills the list from the view model's LiveData. The
 * "type" argument chooses which categories load, and the observer is registered before updateData
 * starts loading.
 */
package parental.categories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.VerticalRecyclerView
import app.dialogs.BaseDialogFragment
import app.ext.viewBinding
import com.welbera.androidiptv.databinding.DialogLockCategoriesBinding
import app.factory.MenuViewModelFactory

class ParentalCategoriesFragment(
    factory: MenuViewModelFactory,
    private val adapter: CategoryLockAdapter
) : BaseDialogFragment() {

    private val binding by viewBinding(DialogLockCategoriesBinding::bind)
    private val viewModel by viewModels<ParentalCategoriesViewModel> { factory }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return DialogLockCategoriesBinding.inflate(inflater, container, false).root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This is reassigned each time the view is created, so presses reach this fragment's view
        // model.
        adapter.categoryClickListener = {
            viewModel.toggleCategoryLockState(it)
        }

        binding.categoriesList.run {
            // The qualified this is needed because inside run, adapter means the RecyclerView's
            // own property.
            adapter = this@ParentalCategoriesFragment.adapter
            // The leanback tuning applies only when the layout supplies a VerticalRecyclerView;
            // NO_EDGE with 40f keeps the focused row near 40% of the height instead of snapping to
            // an edge.
            if (this is VerticalRecyclerView) {
                setNumColumns(1)
                setWindowAlignment(BaseGridView.WINDOW_ALIGN_NO_EDGE)
                setWindowAlignmentOffsetPercent(40f)
            }
        }

        viewModel.categories.observe(viewLifecycleOwner) {
            adapter.submitList(it)
        }

        // A missing argument gives 0, which the view model treats as all categories.
        val type = requireArguments().getInt("type", 0)
        viewModel.updateData(type)
    }
}
