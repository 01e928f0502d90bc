/*
 * Checks push messages end to end: the logged-in app subscribes over MQTT, and a Paho client in
 * the test publishes JSON to the local broker. A message with a title becomes an entry in
 * MainViewModel.receivedMessages, raises a toast and is listed by MessagesFragment. A message
 * without a title, or one that isn't JSON, is dropped. The second test reads the breadcrumbs left
 * by fragment lifecycle callbacks and by the push client's connection.
 */
package app.ext

import androidx.lifecycle.ViewModelProvider
import app.main.MainViewModel
import app.messages.MessagesFragment
import com.bugsnag.android.Bugsnag
import com.phqdeluxe.qd.R
import com.welbera.androidiptv.main.MainFragment
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testing.TestApp
import testing.TestApp.screen

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Before fun setUp() = TestApp.setUp()

    @Test
    fun aMessageToTheUserShowsAToastAndIsListedAndOneWithoutTitleOrJsonIsDropped() {
        val scenario = TestApp.launchLoggedIn()
        val main = scenario.screen() as MainFragment
        val received = ViewModelProvider(main)[MainViewModel::class.java].receivedMessages
        // A separate client that publishes as the sender; it is disconnected in finally.
        val broker = MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), MemoryPersistence()).apply { connect() }
        try {
            // Published until the app's subscription, made once its client connects, takes it
            TestApp.waitUntil(15000) {
                // Sent with QoS 0 and not retained, so a message published before the subscription
                // exists is lost and has to be sent again.
                broker.publish("demo", """{"title":"Hi","message":"Hello"}""".toByteArray(), 0, false)
                Thread.sleep(200)
                ShadowToast.getTextOfLatestToast() == "You have received a new message"
            }
            TestApp.waitUntil { true }
            // The count is taken after the repeated first messages have arrived, so only the three
            // messages below can change it.
            val count = received.size
            broker.publish("demo", """{"message":"no title"}""".toByteArray(), 0, false)
            broker.publish("demo", "not json".toByteArray(), 0, false)
            broker.publish("demo", """{"title":"Second","message":"Again"}""".toByteArray(), 0, false)
            TestApp.waitUntil { received.any { it.title == "Second" } }
            // Of the three, only Second has both a title and valid JSON, so the list grows by one.
            assertEquals(count + 1, received.size)
            // The earliest message heads the list.
            assertEquals("Hello", received.first().message)
        } finally {
            broker.disconnect()
        }
        scenario.onActivity {
            main.childFragmentManager.beginTransaction().add(MessagesFragment::class.java, null, null).commitNow()
        }
        val messages = main.childFragmentManager.fragments.filterIsInstance<MessagesFragment>().single()
        val text = messages.requireView().requireViewById<android.widget.TextView>(R.id.messages_text).text
        // Entries show the title and the message on separate lines, oldest first.
        assertTrue(text.startsWith("Hi\nHello") && text.endsWith("Second\nAgain"))
        // Leaving the app unsubscribes (the view model is cleared) and closes the client
        scenario.close()
    }

    @Test
    fun fragmentLifecyclesAndThePushClientLeaveBreadcrumbs() {
        TestApp.launchLoggedIn()
        // Pairs each breadcrumb's message with its FragmentLifecycleCallback metadata, or with
        // null where there is none.
        val crumbs = { Bugsnag.getBreadcrumbs().map { it.message to it.metadata?.get("FragmentLifecycleCallback") } }
        assertTrue(crumbs().contains("LoginFragment" to "onFragmentDestroyed()"))
        assertTrue(crumbs().contains("MainFragmentMobile" to "onFragmentResumed()"))
        // The connection breadcrumb appears only after the client connects, so the test waits for
        // it rather than checking at once.
        TestApp.waitUntil { crumbs().any { it.first == "PushNotifications: Connected Successfully" } }
    }
}
