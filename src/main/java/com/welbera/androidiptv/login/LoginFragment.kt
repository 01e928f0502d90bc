/*
 * Runs the login screen. It shows the logo, QR code and message from the view model's user config,
 * checks that both fields are filled in, then sends the credentials to the view model. The
 * returned LoginResult decides the next step: success navigates to the TV or mobile main screen,
 * and every failure kind shows a long Toast. Injection in onAttach happens before onViewCreated
 * first reads viewModel.
 */
package com.welbera.androidiptv.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import base.BaseScreenFragment
import coil.load
import com.phqdeluxe.qd.R
import common.LoginResult
import common.logError
import databinding.FragmentLoginBinding
import app.ext.appComponent
import app.ext.isTvDevice
import app.ext.toQrBitmap
import app.ext.viewBinding
import viewmodel.LoginViewModel

class LoginFragment : BaseScreenFragment() {
    private val binding by viewBinding(FragmentLoginBinding::bind)
    val viewModel by viewModels<LoginViewModel> { viewModelFactory }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This runs in onAttach so the fragment is injected before any view callback reads the
        // view model through viewModelFactory.
        appComponent.fragmentComponent().inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return FragmentLoginBinding.inflate(inflater).root
    }

    private fun login(username: String, password: String) {
        // The observer is bound to viewLifecycleOwner, so results stop arriving once the view is
        // destroyed.
        viewModel.login(username, password).observe(viewLifecycleOwner) {
            when (it) {
                is LoginResult.Success -> {
                    // isTvDevice chooses between two navigation actions, so each device type lands
                    // on its own main fragment.
                    if(isTvDevice())
                        findNavController().navigate(R.id.action_loginFragment_to_mainFragmentTV)
                    else
                        findNavController().navigate(R.id.action_loginFragment_to_mainFragmentMobile)
                }
                is LoginResult.InvalidCredentials -> {
                    // Only this failure case is also sent to logError; the other failure cases
                    // only show a Toast.
                    logError("Invalid Login Details")
                    Toast.makeText(requireContext(), "Invalid Login Details", Toast.LENGTH_LONG)
                        .show()
                }
                is LoginResult.Expired -> {
                    Toast.makeText(requireContext(), "Account is Expired", Toast.LENGTH_LONG)
                        .show()
                }
                // This case is matched by equality, not by type, unlike the branches above.
                LoginResult.ServerError -> {
                    Toast.makeText(requireContext(), "Internal Server Error", Toast.LENGTH_LONG)
                        .show()

                }
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // config can be null, so each field is read with a safe call and the message falls back to
        // an empty string.
        viewModel.userConfig.observe(viewLifecycleOwner) { config ->
            binding.imgLogo.load(config?.logo) {
                // Coil is asked to decode the logo at 300 by 200.
                size(300, 200)
            }
            // The QR code string is rendered with toQrBitmap at 512 by 512 before loading.
            binding.imgQRCode.load(config?.qrCode
                ?.toQrBitmap(512, 512)
            )
            binding.txtMessage.text = config?.message ?: ""
        }

        // Set button click listener
        binding.apply {
            // Both fields are cleared every time the view is created.
            etUsername.setText("")
            etPassword.setText("")
            btnLogin.setOnClickListener {
                val username = etUsername.text.toString()
                val password = etPassword.text.toString()
                // Username is checked before password, so one tap shows at most one error.
                // Whitespace-only input such as "  " counts as blank.
                if (username.isBlank()) {
                    etUsername.setError("Enter username")
                    return@setOnClickListener
                }
                if (password.isBlank()) {
                    etPassword.setError("Enter Password")
                    return@setOnClickListener
                }
                // The values go to login exactly as typed, without trimming.
                login(username, password)
            }
        }

    }

}
