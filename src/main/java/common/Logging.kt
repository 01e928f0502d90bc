/*
 * Sends error messages to the Android log under the tag IPTV.
 */
package common

import android.util.Log

fun logError(message: String) {
    Log.e("IPTV", message)
}
