/*
 * Tests login through the real screen and through LoginViewModel. Successful logins go through
 * TestApp.launchLoggedIn. tryLogin fills in the fields and presses Login, and the tests then watch
 * field errors, toasts and the saved settings. A good login stores the user and server and opens
 * the phone or TV main fragment. Blank fields, wrong or expired accounts and an unreachable panel
 * all leave no user saved.
 */
package com.welbera.androidiptv.login

import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ActivityScenario
import app.data.PanelApi
import com.phqdeluxe.qd.R
import com.welbera.androidiptv.MainActivity
import com.welbera.androidiptv.main.MainFragmentMobile
import com.welbera.androidiptv.main.MainFragmentTV
import common.LoginResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.TestApp
import testing.TestApp.get
import testing.TestApp.screen
import viewmodel.LoginViewModel

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before fun setUp() = TestApp.setUp()

    /**
     * Each call launches a fresh activity. The scenario is returned so the caller can read field
     * errors from it.
     */
    private fun tryLogin(username: String, password: String) = ActivityScenario.launch(MainActivity::class.java).apply {
        onActivity {
            it.requireViewById<EditText>(R.id.et_username).setText(username)
            it.requireViewById<EditText>(R.id.et_password).setText(password)
            it.requireViewById<Button>(R.id.btn_login).performClick()
        }
    }

    @Test
    fun goodLoginSavesTheUserAndOpensThePhoneMainScreen() {
        val scenario = TestApp.launchLoggedIn("demo", "demo123")
        assertTrue(scenario.screen() is MainFragmentMobile)
        // The saved user and server prove that the login was persisted, not only that the screen
        // changed.
        assertEquals("demo", TestApp.app.component.settings.user?.username)
        assertEquals("http://127.0.0.1:8080", TestApp.app.component.settings.server?.url)
    }

    @Test
    @Config(qualifiers = "television")
    fun goodLoginOpensTheTvMainScreen() {
        assertTrue(TestApp.launchLoggedIn("tv", "tv123").screen() is MainFragmentTV)
    }

    @Test
    fun blankFieldsShowTheirErrorAndSendNothing() {
        // A username of a single space counts as blank and gets the username error.
        val scenario = tryLogin(" ", "x")
        assertEquals("Enter username", scenario.get { it.requireViewById<EditText>(R.id.et_username).error })
        scenario.onActivity {
            it.requireViewById<EditText>(R.id.et_username).setText("demo")
            it.requireViewById<EditText>(R.id.et_password).setText("")
            it.requireViewById<Button>(R.id.btn_login).performClick()
        }
        assertEquals("Enter Password", scenario.get { it.requireViewById<EditText>(R.id.et_password).error })
        // The sleep and the already-true wait give any request a chance to finish. After that, the
        // null user shows that nothing was saved.
        Thread.sleep(300)
        TestApp.waitUntil { true }
        assertNull(TestApp.app.component.settings.user)
    }

    @Test
    fun wrongAndExpiredAccountsToastTheirReason() {
        tryLogin("demo", "wrong")
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid Login Details" }
        // A second launch in the same test. Each wait matches its own toast text, so the reasons
        // are told apart.
        tryLogin("expired", "expired123")
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == "Account is Expired" }
        assertNull(TestApp.app.component.settings.user)
    }

    @Test
    fun aPanelThatIsDownIsAServerError() {
        val settings = TestApp.app.component.settings
        // The view model gets its own PanelApi pointed at an address where no panel answers. The
        // login call returns observable data that is watched directly, without any UI.
        val result = LoginViewModel(PanelApi(settings, "http://127.0.0.1:9"), settings).login("demo", "demo123")
        var seen: LoginResult? = null
        // observeForever needs no lifecycle owner. seen is set when the result arrives.
        result.observeForever { seen = it }
        TestApp.waitUntil { seen != null }
        assertEquals(LoginResult.ServerError, seen)
    }
}
