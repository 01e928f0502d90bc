/*
 * Stateless helpers for times and durations: English-locale formatting, progress percentages
 * against the current clock, and building a catchup stream URL. A new SimpleDateFormat is made on
 * each call, so no formatter is shared.
 */
package app.utils

import com.welbera.dataprovider.models.Catchup
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import logging.AppLog
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

object TimeUtils {

    fun log(message: String) = AppLog.log(message)

    fun now() = System.currentTimeMillis()

    /**
     * The formatter uses the device's default time zone.
     */
    fun format(time: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.ENGLISH).format(time)

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    fun formatDuration(millis: Long): String {
        // Negative input counts as zero; for example, 3,725,000 ms is 3725 s and 1 hour, giving
        // "1:02:05", while 65,000 ms gives "1:05".
        val seconds = millis.coerceAtLeast(0) / 1000
        val hours = seconds / 3600
        return if (hours > 0) "%d:%02d:%02d".format(hours, seconds / 60 % 60, seconds % 60)
        else "%d:%02d".format(seconds / 60, seconds % 60)
    }

    /** The size of a seek offset; the caller shows its sign. */
    fun formatOffset(offset: Long) = formatDuration(abs(offset))

    /**
     * Integer math truncates: a total of 3 and a position of 2 give 66. A zero or negative total
     * gives 0, and a position past the total gives more than 100.
     */
    fun progressPercent(total: Long, position: Long) = if (total > 0) (position * 100 / total).toInt() else 0

    /** How much of the programme has passed, 0 to 100. */
    fun programProgress(program: Program) =
        progressPercent(program.end - program.start, now() - program.start).coerceIn(0, 100)

    fun streamUrl(catchup: Catchup, user: User, server: Server, timeFormat: String) =
        "${server.url}/timeshift/${user.username}/${user.password}/${catchup.duration}/" +
            "${format(catchup.start, timeFormat)}/${catchup.streamId}.ts"
}
