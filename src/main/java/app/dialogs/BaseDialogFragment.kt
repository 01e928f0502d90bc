/*
 * Base for the app's dialogs: it builds a titleless window sized to fill the screen, keeps the
 * system bars hidden, applies the app's dialog theme and shows itself with a plain add
 * transaction.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.phqdeluxe.qd.R

abstract class BaseDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {

            // Window features have to be requested before content is set on the dialog, which is
            // why this runs in onCreateDialog.
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)

            // Hide navigation, fullscreen, immersive sticky; reapplied whenever the system UI changes
            val immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            it.window?.decorView?.run {
                systemUiVisibility = immersive
                setOnSystemUiVisibilityChangeListener {
                    systemUiVisibility = immersive
                }
            }

            it.window?.let { window ->
                val attributes = window.attributes
                // The dialog window fills the screen in both directions.
                attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
                attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
                // Assigning the modified attributes back to the window is what applies them.
                window.attributes = attributes
            }
        }
    }

    /**
     * The tag argument is ignored, so the fragment is added untagged, and commit() runs the
     * transaction later rather than immediately.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        manager.beginTransaction()
            .add(this, null)
            .commit()
    }

    override fun getTheme(): Int {
        return R.style.AppTheme_Dialog
    }
}
