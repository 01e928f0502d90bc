/*
 * Base for screens that inflate one shared layout holding a guidance line and a grid. The
 * MainViewModel comes from the parent fragment's store, so sibling screens under the same parent
 * get the same instance.
 */
package app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.recyclerview.widget.RecyclerView
import app.factory.MenuViewModelFactory
import app.main.MainViewModel
import app.navigation.BaseViewModel
import com.phqdeluxe.qd.R

/**
 * A content screen of the main screen: a hint line over a grid. It shares the main screen's view
 * model.
 */
abstract class BaseFragment(val factory: MenuViewModelFactory) : Fragment() {

    abstract val viewModel: BaseViewModel
    abstract val baseViewModel: BaseViewModel

    /**
     * Created lazily on first access, from the parent's store with the given factory. Reading it
     * while the fragment has no parent fragment throws in requireParentFragment.
     */
    val mainViewModel by createViewModelLazy(
        MainViewModel::class,
        storeProducer = { requireParentFragment().viewModelStore },
        factoryProducer = { factory }
    )

    lateinit var guidance: GuidanceView
    lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_base, container, false)

    /**
     * guidance and recyclerView are lateinit and set only here, so subclasses must use them after
     * calling super.onViewCreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        guidance = ViewCompat.requireViewById(view, R.id.guidance)
        recyclerView = ViewCompat.requireViewById(view, R.id.recycler_view)
    }
}
