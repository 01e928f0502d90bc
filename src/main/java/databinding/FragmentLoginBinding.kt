/*
 * Binds the login screen's logo, QR code image, message, username and password fields, and login
 * button; inflate builds the layout and bind resolves each id under it in constructor order.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R

/** Hand-written view binding for R.layout.fragment_login (no binding compiler here). */
class FragmentLoginBinding(
    val root: View,
    val imgLogo: ImageView,
    val imgQRCode: ImageView,
    val txtMessage: TextView,
    val etUsername: EditText,
    val etPassword: EditText,
    val btnLogin: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.fragment_login, parent, attachToParent))

        /**
         * The ids mix styles: imgQRCode is camel case while the rest use underscores, so each must
         * match the layout exactly. All six are required, and a missing one throws.
         */
        fun bind(view: View) = FragmentLoginBinding(
            view,
            ViewCompat.requireViewById(view, R.id.img_logo),
            ViewCompat.requireViewById(view, R.id.imgQRCode),
            ViewCompat.requireViewById(view, R.id.txt_message),
            ViewCompat.requireViewById(view, R.id.et_username),
            ViewCompat.requireViewById(view, R.id.et_password),
            ViewCompat.requireViewById(view, R.id.btn_login)
        )
    }
}
