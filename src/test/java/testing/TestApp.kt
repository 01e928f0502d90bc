package testing

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.phqdeluxe.qd.R
import com.welbera.androidiptv.MainActivity
import com.welbera.androidiptv.app.IPTVApplication
import org.eclipse.paho.android.service.MqttService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the app as its users do, against the panel stand-in and the broker on this machine. */
object TestApp {
    val app: IPTVApplication
        get() = ApplicationProvider.getApplicationContext()

    /** WorkManager for tests, and Android's part of binding Paho's MqttService. */
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val service = Robolectric.setupService(MqttService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java), service.onBind(Intent()))
    }

    /** Runs the main looper until the condition holds, letting background work finish. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The view under this one that shows the text. */
    fun find(view: View, text: String): View? = when {
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    fun <T> ActivityScenario<MainActivity>.get(block: (FragmentActivity) -> T): T {
        var result: T? = null
        onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** The fragment the navigation graph shows. */
    fun ActivityScenario<MainActivity>.screen(): Fragment? = get {
        it.supportFragmentManager.findFragmentById(R.id.nav_host)?.childFragmentManager?.primaryNavigationFragment
    }

    /** Starts the app and logs in on the login screen; returns once the main screen is up. */
    fun launchLoggedIn(username: String = "demo", password: String = "demo123"): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity {
            it.requireViewById<EditText>(R.id.et_username).setText(username)
            it.requireViewById<EditText>(R.id.et_password).setText(password)
            it.requireViewById<Button>(R.id.btn_login).performClick()
        }
        waitUntil { scenario.get { it.findViewById<View>(R.id.root_layout) != null } }
        return scenario
    }
}
