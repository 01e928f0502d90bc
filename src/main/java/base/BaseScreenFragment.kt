package base

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject

/** A screen of the app's navigation graph; the app component injects its view model factory. */
abstract class BaseScreenFragment : Fragment() {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
}
