/*
 * Keeps one MQTT connection open and sends JSON push payloads on subscribed topics to per-topic
 * listeners. Construction starts an asynchronous connect. When connected, subscribe goes straight
 * to the broker; otherwise it parks the topic and listener in pendingSubscriptions, which the
 * connect success handler drains. Each subscription carries its own lambda into dispatchMessage,
 * which builds the PushMessage.
 */
package app.ext

import android.content.Context
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import logging.AppLog
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONException
import org.json.JSONObject
import org.eclipse.paho.android.service.MqttAndroidClient
import model.PushMessage
import java.util.Stack

/**
 * The broker is a setting; the app hands in its address, and the public broker stays the default.
 */
class PushClient(context: Context, brokerUri: String = "tcp://broker.hivemq.com:1883") {

  private val mqttClient = MqttAndroidClient(context, brokerUri, MqttClient.generateClientId())
  /**
   * Automatic reconnect with a non-clean session asks the broker to keep this client's session
   * state across connection drops.
   */
  private val connectOptions = MqttConnectOptions().apply {
    isAutomaticReconnect = true
    isCleanSession = false
  }

  // Subscriptions requested before the connection was established
  private val pendingSubscriptions = Stack<Pair<String, (PushMessage) -> Unit>>()
  /**
   * Holds up to 100 outgoing messages in memory while disconnected. These options are applied only
   * after the first successful connect.
   */
  private val bufferOptions = DisconnectedBufferOptions().apply {
    isBufferEnabled = true
    bufferSize = 100
    isPersistBuffer = false
    isDeleteOldestMessages = false
  }

  private fun dispatchMessage(listener: (PushMessage) -> Unit, topic: String?, message: MqttMessage) {
    AppLog.log("Message Received: $topic $message")
    Bugsnag.leaveBreadcrumb("Message Arrived", mapOf(topic to message.payload), BreadcrumbType.STATE)
    // A payload that is not a JSON object is dropped without being logged. A payload that lacks
    // either title or message is also dropped, and a null topic becomes an empty string.
    val payLoad = try { JSONObject(message.toString()) } catch (e: JSONException) { return }
    if (payLoad.has("title") && payLoad.has("message")) {
      listener(
        PushMessage(
          topic = topic ?: "",
          title = payLoad.getString("title"),
          message = payLoad.getString("message")
        )
      )
    }
  }

  fun close() {
    mqttClient.close()
  }

  fun subscribe(topic: String, listener: (PushMessage) -> Unit) {
    if (mqttClient.isConnected()) {
      // Subscribes at QoS 0. The lambda is this topic's own listener, so each topic's messages
      // reach only the listener given with it.
      mqttClient.subscribe(topic, 0, null, SubscribeListener(topic)) { s, mqttMessage ->
        dispatchMessage(listener, s, mqttMessage)
      }
    } else {
      pendingSubscriptions.push(topic to listener)
    }
  }

  fun unsubscribe(topic: String) {
    // Removes every queued entry for the topic, so a listener requested before connecting is never
    // subscribed later.
    pendingSubscriptions.removeAll(TopicFilter(topic))
    mqttClient.unsubscribe(topic)
    Bugsnag.leaveBreadcrumb("PushNotifications: Unsubscribed $topic")
  }

  init {
    mqttClient.setCallback(ClientCallback())

    mqttClient.connect(connectOptions, null, object : IMqttActionListener {
      override fun onSuccess(token: IMqttToken?) {
        AppLog.log("PushNotifications: Connected Successfully")
        Bugsnag.leaveBreadcrumb("PushNotifications: Connected Successfully")
        mqttClient.setBufferOpts(bufferOptions)

        // The stack pops the newest entry first, so queued topics are subscribed in the reverse
        // order of the original requests.
        while (!pendingSubscriptions.isEmpty()) {
          val (t, cb) = pendingSubscriptions.pop()
          subscribe(t, cb)
        }
      }

      override fun onFailure(token: IMqttToken?, exception: Throwable?) {
        exception?.printStackTrace()
      }
    })

  }

  private class ClientCallback : MqttCallback {
    override fun connectionLost(cause: Throwable?) {
      cause?.printStackTrace()
    }

    /**
     * Only logs the message. Listeners receive messages through the per-subscription lambdas.
     */
    override fun messageArrived(topic: String?, message: MqttMessage?) {
      AppLog.logObject(message)
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {
    }

  }

  private class SubscribeListener(private val topic: String) : IMqttActionListener {

    override fun onSuccess(token: IMqttToken?) {
      AppLog.log("PushNotifications: Subscribed to $topic")
      Bugsnag.leaveBreadcrumb("PushNotifications: Subscribed to $topic")
    }

    override fun onFailure(token: IMqttToken?, exception: Throwable?) {
      exception?.printStackTrace()
    }
  }

  /**
   * Predicate for removeAll that matches queue entries by exact topic string and ignores the
   * listener.
   */
  private class TopicFilter(private val topic: String) : (Pair<String, (PushMessage) -> Unit>) -> Boolean {
    override fun invoke(entry: Pair<String, (PushMessage) -> Unit>): Boolean {
      return entry.first == topic
    }
  }

}
