/*
 * Gives an alert dialog typed access to its title, its message and three buttons: inflate creates
 * the layout and bind resolves each id beneath the resulting view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R

/** Hand-written view binding for R.layout.alert_dialog (no binding compiler here). */
class AlertDialogBinding(
    val root: View,
    val title: TextView,
    val message: TextView,
    val button1: Button,
    val button2: Button,
    val button3: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.alert_dialog, parent, attachToParent))

        /**
         * All five ids are required. button1 to button3 map in order, so swapping two of these ids
         * still compiles but wires the wrong buttons.
         */
        fun bind(view: View) = AlertDialogBinding(
            view,
            ViewCompat.requireViewById(view, R.id.title),
            ViewCompat.requireViewById(view, R.id.message),
            ViewCompat.requireViewById(view, R.id.button1),
            ViewCompat.requireViewById(view, R.id.button2),
            ViewCompat.requireViewById(view, R.id.button3)
        )
    }
}
