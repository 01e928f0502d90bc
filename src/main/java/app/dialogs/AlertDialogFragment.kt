/*
 * Shows a dialog with a title, a message and up to three buttons, configured through the nested
 * Builder, which writes the private fields of one new instance and then shows it. The fields are
 * read only in onViewCreated, so each setter has to run before the fragment's view is created. A
 * button whose text is empty is hidden; otherwise its click calls its listener with the dialog and
 * the button's index, 0, 1 or 2. show() adds the fragment through the FragmentManager the Builder
 * stored, and throws when none was given.
 */
package app.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.ext.viewBinding
import databinding.AlertDialogBinding

class AlertDialogFragment : BaseDialogFragment() {
    /**
     * Bound to the root that onCreateView inflates; used only from onViewCreated onward.
     */
    private val binding by viewBinding(AlertDialogBinding::bind)

    /**
     * An empty string counts as unset; for the three button texts it hides the matching button.
     */
    private var title = ""
    private var message = ""
    private var button1Text = ""
    private var button2Text = ""
    private var button3Text = ""
    /**
     * A null listener leaves its button visible but makes its click do nothing.
     */
    private var positiveListener: ((DialogInterface, Int) -> Unit)? = null
    private var neutralListener: ((DialogInterface, Int) -> Unit)? = null
    private var negativeListener: ((DialogInterface, Int) -> Unit)? = null

    /**
     * Set only by the Builder's init; without it show() throws.
     */
    private var fragmentManager: FragmentManager? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.title.setText(title)
        binding.message.setText(message)

        if (button1Text.isEmpty()) {
            binding.button1.visibility = View.GONE
        } else {
            binding.button1.visibility = View.VISIBLE
            binding.button1.setText(button1Text)
            binding.button1.setOnClickListener {
                // The index passed is fixed per button: 0 here, 1 for button2 and 2 for button3.
                positiveListener?.invoke(requireDialog(), 0)
            }
        }

        if (button2Text.isEmpty()) {
            binding.button2.visibility = View.GONE
        } else {
            binding.button2.visibility = View.VISIBLE
            binding.button2.setText(button2Text)
            binding.button2.setOnClickListener {
                neutralListener?.invoke(requireDialog(), 1)
            }
        }

        if (button3Text.isEmpty()) {
            binding.button3.visibility = View.GONE
        } else {
            binding.button3.visibility = View.VISIBLE
            binding.button3.setText(button3Text)
            binding.button3.setOnClickListener {
                negativeListener?.invoke(requireDialog(), 2)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return AlertDialogBinding.inflate(inflater, container, false).root
    }

    /**
     * kotlin.error throws IllegalStateException, so an instance created directly rather than
     * through Builder fails here.
     */
    fun show() {
        fragmentManager?.let {
            show(it, null)
        } ?: kotlin.error("No FragmentManager Provided")
    }

    /**
     * Each Builder wraps exactly one dialog instance, and every setter returns this Builder so
     * calls can be chained.
     */
    class Builder(manager: FragmentManager) {

        private val dialog = AlertDialogFragment()

        init {
            dialog.fragmentManager = manager
        }

        fun setCancelable(cancelable: Boolean) = apply {
            dialog.isCancelable = cancelable
        }

        fun setMessage(message: String) = apply {
            dialog.message = message
        }

        fun setButton1(
            text: String,
            positiveListener: ((DialogInterface, Int) -> Unit)?
        ) = apply {
            dialog.button1Text = text
            dialog.positiveListener = positiveListener
        }

        fun setButton2(
            text: String,
            neutralListener: ((DialogInterface, Int) -> Unit)?
        ) = apply {
            dialog.button2Text = text
            dialog.neutralListener = neutralListener
        }

        fun setButton3(
            text: String,
            negativeListener: ((DialogInterface, Int) -> Unit)?
        ) = apply {
            dialog.button3Text = text
            dialog.negativeListener = negativeListener
        }

        fun setTitle(title: String) = apply {
            dialog.title = title
        }

        fun show() {
            dialog.show()
        }
    }
}
