/*
 * Dialog that renders a MainViewModel's message list as text, taking the view model from its
 * parent fragment.
 */
package app.messages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import app.dialogs.BaseDialogFragment
import app.main.MainViewModel
import com.phqdeluxe.qd.R

/** Lists the push messages the main screen received; a click closes it. */
class MessagesFragment : BaseDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_messages, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireParentFragment throws IllegalStateException when there is no parent fragment; the
        // list is read once, so later messages appear only after reopening.
        val messages = ViewModelProvider(requireParentFragment())[MainViewModel::class.java].receivedMessages
        ViewCompat.requireViewById<TextView>(view, R.id.messages_text).text =
            if (messages.isEmpty()) "No messages" else messages.joinToString("\n\n") { "${it.title}\n${it.message}" }
        view.setOnClickListener { dismiss() }
    }
}
