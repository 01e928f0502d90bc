/*
 * Writes debug log lines under one tag; logObject adds the value's class name.
 */
package logging

import android.util.Log

object AppLog {
    fun log(message: Any?) {
        Log.d("IPTV", message.toString())
    }

    fun logObject(value: Any?) {
        Log.d("IPTV", "${value?.javaClass?.simpleName}: $value")
    }
}
