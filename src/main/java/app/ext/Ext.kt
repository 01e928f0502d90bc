/*
 * Gathers extension helpers for the app's Android screens: permission gating, lifecycle-bound flow
 * collection, keyboard and focus control, reminder alarms, launching external players, QR bitmaps
 * and a ping probe. The text-tag helpers work as a pair: getters such as getMovieRatingTag,
 * getFavoriteMarker and the progress tags embed "/r/…/", "/f/" and "/p/…/" markers in strings, and
 * decorateRatingText later replaces those markers in a TextView with drawables.
 * requestStoragePermission and runIfPermissionsGranted share request code 100, so the fragment
 * must forward its permission result to the second after calling the first. Reminders go from
 * Program through toReminder to scheduleReminder, which sets an exact alarm carrying the
 * reminder's fields as extras.
 */
package app.ext

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.AlarmManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.leanback.widget.BaseGridView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

import com.welbera.androidiptv.app.IPTVApplication
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.Episode
import com.welbera.dataprovider.models.MovieInfo
import com.welbera.dataprovider.models.Program
import com.welbera.dataprovider.models.Reminder
import com.welbera.dataprovider.models.SeriesInfo
import com.phqdeluxe.qd.R

import app.component.AppComponent
import app.dialogs.AlertDialogFragment
import app.utils.TimeUtils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect

import java.io.BufferedReader
import java.io.InputStreamReader
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.joda.time.LocalDateTime

/**
 * Only request code 100, the one requestStoragePermission uses, is handled; any other code does
 * nothing. The block runs only when every result is granted, and an empty result array counts as a
 * refusal and shows the toast.
 */
fun Fragment.runIfPermissionsGranted(requestCode: Int, grantResults: IntArray, block: () -> Unit) {
    when (requestCode) {
        100 -> {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                block()
            } else Toast.makeText(
                requireContext(),
                "You can not use this feature without these permissions",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}

/**
 * Launches in the owner's lifecycleScope and re-runs block each time the lifecycle reaches state,
 * cancelling it whenever the lifecycle falls below that state.
 */
fun LifecycleOwner.repeatOn(
    state: Lifecycle.State,
    block: suspend CoroutineScope.() -> Unit
) {
    lifecycleScope.launch {
        repeatOnLifecycle(state = state, block = block)
    }
}


/**
 * Collection runs on dispatcher, but each item is handed to block on the main thread, so block can
 * touch views. Collection restarts each time owner reaches state, and cancelling scope stops it
 * even while owner is active.
 */
fun <T> Flow<T>.repeatOn(
    scope: CoroutineScope,
    owner: LifecycleOwner,
    state: Lifecycle.State = Lifecycle.State.STARTED,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    block: suspend (T) -> Unit
) {
    scope.launch(dispatcher) {
        owner.repeatOnLifecycle(state) {
            collect {
                withContext(Dispatchers.Main) {
                    block(it)
                }
            }
        }
    }
}

/**
 * Rounds through a formatted string: 3.14159f with 2 digits formats to "3.14" and parses back to
 * 3.14f. Locale.ENGLISH keeps the decimal separator a dot, so toFloat can parse it whatever the
 * device locale.
 */
fun Float.roundTo(numFractionDigits: Int): Float {
    val formatString = "%.${numFractionDigits}f"
    val formattedValue = String.format(Locale.ENGLISH, formatString, this)
    return formattedValue.toFloat()
}

/**
 * The 100 ms delay lets the list lay out first; if no holder is attached for position by then,
 * findViewHolderForAdapterPosition yields null and nothing takes focus.
 */
fun RecyclerView.selectItemDelayed(position: Int) {
    postDelayed({
        selectItem(position)
    }, 100)
}

private fun RecyclerView.selectItem(position: Int) {
    findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
}

/**
 * A null string leaves the current text untouched; otherwise the string is parsed as HTML, so tags
 * render as styling rather than as raw markup.
 */
fun TextView.setTextIfNotNull(string: String?) {
    string?.let {
        this.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT)
    }
}

/**
 * Builds the reminder with the channel's id and name, then schedules its alarm.
 */
fun Program.setReminder(
    context: Context,
    channel: Channel
) {
    toReminder(channel).scheduleReminder(context)
}

/**
 * Returns without scheduling if the AlarmManager is unavailable. The reminder id doubles as the
 * PendingIntent request code, and with FLAG_UPDATE_CURRENT a second reminder with the same id
 * replaces the earlier one's extras instead of adding a new alarm.
 */
fun Reminder.scheduleReminder(context: Context) {
    val alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java) ?: return
    val intent = Intent("${context.packageName}.reminder").apply {
        putExtra("id", id)
        putExtra("title", title)
        putExtra("start", start)
        putExtra("channelId", channelId)
        putExtra("channelTitle", channelTitle)
    }
    val pendingIntent =
        PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    // The alarm fires five minutes before start while that moment is still ahead, and otherwise at
    // start itself: a start one hour away fires in 55 minutes, while a start three minutes away
    // fires at start.
    AlarmManagerCompat.setExactAndAllowWhileIdle(
        alarmManager,
        AlarmManager.RTC_WAKEUP,
        if (start - TimeUnit.MINUTES.toMillis(5) > TimeUtils.now())
            start - TimeUnit.MINUTES.toMillis(5) else start, pendingIntent
    )
}


/**
 * Rewrites the view's text, replacing the first "/r/x/" tag with a rating bar, the first "/f/"
 * with a heart icon and the first "/p/x/" with a progress bar; tags absent from the text are left
 * alone.
 */
fun TextView.decorateRatingText() {
    transformationMethod = null
    // The current text is read back as a plain string and parsed as HTML, so any earlier spans are
    // dropped and the tags are searched for in the parsed text.
    val string = SpannableString(HtmlCompat.fromHtml(this.text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY))
    ContextCompat.getDrawable(context, R.drawable.rating)?.let { dr ->
        val drawable = dr as LayerDrawable

        drawable.setBounds(
            0, 0,
            resources.getDimensionPixelOffset(R.dimen._40sdp),
            resources.getDimensionPixelOffset(R.dimen._8sdp)
        )
        // 3 is the length of "/r/", so the number starts right after the tag and the closing slash
        // is searched for from there.
        val tagStart = 3
        val start = string.indexOf("/r/", 0, false)
        if (start != -1) {
            val end = string.indexOf("/", start + tagStart, false)
            if (end != -1) {
                val percent = string.subSequence(start + tagStart, end).toString().let {
                    if (it.isNotBlank())
                        it.toFloatOrNull()
                    else null
                }
                // The value is multiplied as a decimal built from its string form, so 7.3 gives
                // exactly 7300, and a rating out of 10 maps onto the drawable level range of 0 to
                // 10000. A missing or unparsable number gives 0.
                val level = percent?.let { (BigDecimal(it.toString()) * BigDecimal(1000)).toInt() } ?: 0
                // The span runs from the opening slash through the closing one, covering all seven
                // characters of "/r/7.3/".
                string.setSpan(DrawableSpan(drawable), start, end + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                drawable.setLevel(level)
                drawable.colorFilter =
                    PorterDuffColorFilter(
                        ContextCompat.getColor(context, R.color.primary_text),
                        PorterDuff.Mode.SRC_IN
                    )
                drawable.invalidateSelf()
            }
        }
    }

    ContextCompat.getDrawable(context, R.drawable.ic_favorite)?.let { DrawableCompat.wrap(it) }?.let { drawable ->
        drawable.setBounds(
            0, 0,
            resources.getDimensionPixelOffset(R.dimen._9sdp),
            resources.getDimensionPixelOffset(R.dimen._9sdp)
        )
        val tagStart = 3
        // Only the three characters of "/f/" are spanned; this tag carries no value, so no level
        // is set.
        val start = string.indexOf("/f/", 0, false)
        if (start != -1) {
            string.setSpan(
                DrawableSpan(drawable),
                start,
                start + tagStart,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        drawable.colorFilter =
            PorterDuffColorFilter(
                ContextCompat.getColor(context, R.color.primary_text),
                PorterDuff.Mode.SRC_IN
            )
    }

    (ContextCompat.getDrawable(context, R.drawable.progress_bar) as LayerDrawable).let { dr ->
        val drawable = DrawableCompat.wrap(dr)
        drawable.setBounds(
            0, 0,
            resources.getDimensionPixelOffset(R.dimen._40sdp),
            resources.getDimensionPixelOffset(R.dimen._2sdp)
        )
        // As with the rating, 3 is the length of "/p/", so the number is read from after the tag
        // up to the next slash.
        val tagStart = 3
        val start = string.indexOf("/p/", 0, false)
        if (start != -1) {
            val end = string.indexOf("/", start + tagStart, false)
            if (end != -1) {
                var level = 0
                string.subSequence(start + tagStart, end).toString().let {
                    if (it.isNotBlank())
                        it.toFloatOrNull()
                    else null
                }?.let {
                    TimeUtils.log(it.toString())
                    // Progress numbers are percentages, so multiplying by 100 maps them onto 0 to
                    // 10000: "/p/42/" gives level 4200. An empty or unparsable number leaves level
                    // at 0.
                    level = (BigDecimal(it.toString()) * BigDecimal(100)).toInt()
                }
                string.setSpan(DrawableSpan(drawable), start, end + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                drawable.setLevel(level)
                drawable.colorFilter =
                    PorterDuffColorFilter(
                        ContextCompat.getColor(context, R.color.primary_text),
                        PorterDuff.Mode.SRC_IN
                    )
                drawable.invalidateSelf()
            }
        }
    }

    // The SpannableString is assigned last, so all three replacements appear at once; if no tag
    // matched, the view shows the HTML-parsed text.
    text = string
}

/**
 * The view's top padding becomes the pixel window offset, while the windowAlignmentOffset argument
 * is applied as the percentage offset.
 */
fun BaseGridView.configureWindowAlignment(
    windowAlignmentOffset: Float = 0f,
    itemAlignmentOffset: Float = 0f
) {
    windowAlignment = BaseGridView.WINDOW_ALIGN_LOW_EDGE
    setOverScrollMode(View.OVER_SCROLL_NEVER)
    this.windowAlignmentOffset = paddingTop
    windowAlignmentOffsetPercent = windowAlignmentOffset
    itemAlignmentOffsetPercent = itemAlignmentOffset
}

/**
 * The Install button opens url with ACTION_VIEW; if no app can handle it, the exception is caught
 * and a toast is shown. Cancel only dismisses the dialog.
 */
fun Fragment.showInstallDialog(name: String, url: String) {
    AlertDialogFragment.Builder(childFragmentManager)
        .setTitle("Install $name")
        .setCancelable(true)
        .setMessage("$name not installed on your device. \nDo you want to install $name?")
        .setButton1("Install") { dialog, _ ->
            dialog?.dismiss()
            try {
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                })
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(requireContext(), "Link cannot be opened", Toast.LENGTH_SHORT).show()
            }
        }.setButton3("Cancel") { dialog, _ ->
            dialog?.dismiss()
        }.show()
}

/**
 * After the input method is asked to show, focus moves to editText and the cursor is placed after
 * its last character.
 */
fun Context.showKeyboard(editText: EditText) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(editText, 0)
    editText.requestFocus()
    editText.setSelection(editText.text.length)
}

fun Context.hideKeyboard(editText: EditText) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(editText.windowToken, 0)
}

/**
 * Uses the window token of the fragment's root view, so the keyboard is hidden whichever view in
 * that window has focus; requireView throws if the fragment has no view.
 */
fun Fragment.hideKeyboard() {
    val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    val view = requireView()
    imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

/**
 * The converted float is truncated: 14 sp at a scale of 2.5 gives 35 px, and 15 sp at 1.5 gives 22
 * px, not 23.
 */
fun Number.spToPx(context: Context): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        this.toFloat(),
        context.resources.displayMetrics
    ).toInt()
}

/**
 * Expects eight digits as year, month and day and rewrites them as day-month-year with dashes;
 * text that cannot be parsed makes parse throw a ParseException rather than return "".
 */
fun String.reformatDate(): String {
    val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    val date = sdf.parse(this)
    return date?.let {
        TimeUtils.format(it.time, "dd-MM-yyyy")
    } ?: ""
}

/**
 * Returns null when the encoder rejects the content or the size; otherwise returns a bitmap with
 * black modules on a white ground.
 */
fun String.toQrBitmap(width: Int, height: Int): Bitmap? {
    val matrix = try {
        MultiFormatWriter().encode(this, BarcodeFormat.QR_CODE, width, height, null)
    } catch (e: IllegalArgumentException) {
        // IllegalArgumentException is what the encoder raises for arguments it cannot take.
        return null
    } catch (e: WriterException) {
        // So does content too long for a QR code.
        return null
    }
    val barcodeWidth = matrix.width
    val barcodeHeight = matrix.height
    // The bitmap takes the matrix's own dimensions. The array is row-major, so pixel (x, y) sits
    // at y * width + x.
    val pixels = IntArray(barcodeWidth * barcodeHeight)
    for (y in 0 until barcodeHeight) {
        val offset = y * barcodeWidth
        for (x in 0 until barcodeWidth) {
            pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        }
    }

    return Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888).apply {
        // Rows in the pixel array are barcodeWidth apart
        setPixels(pixels, 0, barcodeWidth, 0, 0, barcodeWidth, barcodeHeight)
    }
}

/**
 * A missing channel name becomes an empty string; the other fields are copied from the program as
 * they stand.
 */
fun Program.toReminder(channel: Channel): Reminder {
    return Reminder(
        id,
        title,
        description,
        channel.id,
        channel.name ?: "",
        start,
        end
    )
}

/**
 * Starts the launcher activity in a fresh task, then ends the process so the app starts again from
 * scratch; the !! throws if the package has no launch intent.
 */
fun Context.restartApp() {
    val pm: PackageManager = packageManager
    val intent = pm.getLaunchIntentForPackage(packageName)
    val mainIntent = Intent.makeRestartActivityTask(intent!!.component)
    startActivity(mainIntent)
    Runtime.getRuntime().exit(0)
}

/**
 * Unlike repeatOn, block runs on dispatcher rather than the main thread. Upstream collection is
 * cancelled while lifecycle is below state and restarted when it returns.
 */
fun <T> Flow<T>.withLifecycle(
    scope: CoroutineScope,
    lifecycle: Lifecycle,
    state: Lifecycle.State = Lifecycle.State.STARTED,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    block: suspend (T) -> Unit
) {
    scope.launch(dispatcher) {
        flowWithLifecycle(lifecycle, state).collect {
            block(it)
        }
    }
}

/**
 * Runs block at once when both storage permissions are held. Otherwise it only requests them with
 * code 100, and block runs later only if the result is forwarded to runIfPermissionsGranted.
 */
fun Fragment.requestStoragePermission(block: () -> Unit) {
    if (ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        block()
    } else {
        requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ), 100
        )
    }
}

/**
 * Plain collection with no lifecycle binding: it stops only when scope is cancelled or the flow
 * completes.
 */
fun <T> Flow<T>.collectIn(
    scope: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    block: suspend (T) -> Unit
) {
    scope.launch(dispatcher) {
        collect {
            block(it)
        }
    }
}

val Activity.iptvApplication: IPTVApplication
    get() = application as IPTVApplication

/**
 * Takes the last path segment up to its first dot: "/movies/123.mp4" gives 123, and a non-numeric
 * segment gives 0.
 */
fun String.parseIdFromPath(): Int {
    return substringAfterLast('/').substringBefore('.').toIntOrNull() ?: 0
}

val Activity.appComponent: AppComponent
    get() = iptvApplication.component

val Fragment.appComponent: AppComponent
    get() = requireActivity().appComponent

fun MovieInfo.getFavoriteMarker(): String = if (this.isFavorite) "/f/" else ""

fun SeriesInfo.getFavoriteMarker(): String = if (this.isFavorite) "/f/" else ""

/**
 * A null info gives an empty tag. Otherwise position is divided by duration times 1000: position
 * 600000 with duration 1200 gives "/p/50/", and a non-positive duration gives "/p/0/".
 */
fun Episode.getEpisodeProgressTag(): String = info?.let { r ->
    "/p/${if (r.duration > 0) position * 100 / (r.duration * 1000) else 0L}/"
} ?: ""

/**
 * A null or zero duration gives 0, as for episodes.
 */
fun MovieInfo.getMovieProgressTag(): String =
    "/p/${duration?.takeIf { it > 0 }?.let { position * 100 / (it * 1000) } ?: 0}/"

/**
 * Puts the rating straight into the tag that decorateRatingText turns into a rating bar, e.g.
 * "/r/7.3/".
 */
fun MovieInfo.getMovieRatingTag(): String = "/r/${rating}/"

fun SeriesInfo.getSeriesRatingTag(): String = "/r/${rating}/"

/**
 * Times within today show hours and minutes only; other times also show day and month.
 */
fun Long.formatTime(): String = TimeUtils.format(this, if (isToday()) "HH:mm" else "dd/MM HH:mm")

fun ViewGroup.inflaterOf(): LayoutInflater = LayoutInflater.from(context)

/**
 * Returns true when this view is anotherView itself or a direct child of it; otherwise the check
 * repeats on the parent until a parent that is not a ViewGroup ends it with false. A null
 * receiver, or an anotherView that is not a ViewGroup, gives false.
 */
fun View?.isDescendantOf(anotherView: View): Boolean {
    val group = anotherView as? ViewGroup ?: return false
    if (this == null) return false
    if (this == group || group.indexOfChild(this) >= 0) return true
    return this.parent is ViewGroup && (this.parent as ViewGroup).isDescendantOf(group)
}

/**
 * The day bounds are built from the current local time in the device's time zone.
 */
fun Long.isToday(): Boolean {
    val localTime = LocalDateTime.now()
    val startOfDay = localTime.withTime(0, 0, 0, 0).toDateTime().millis
    val endOfDay = localTime.withTime(23, 59, 59, 0).toDateTime().millis

    return startOfDay <= this && this <= endOfDay
}

fun Fragment.isTvDevice(): Boolean {
    return requireContext().resources.getBoolean(R.bool.isTV)
}

/**
 * FLAG_GRANT_READ_URI_PERMISSION lets the target app read a content uri; a failed launch, such as
 * pkg not being installed, shows a toast instead of throwing.
 */
fun Context.openVideoInPackage(
    uri: Uri,
    pkg: String
) {
    runCatching {
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/*")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setPackage(pkg)
        }.run {
            startActivity(this)
        }
    }.onFailure {
        Toast.makeText(this@openVideoInPackage, "App not installed", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Returns false instead of throwing when startActivity fails, for example when no activity in pkg
 * can open the url.
 */
fun Context.playUrlWithPackage(
    url: String,
    pkg: String
) = runCatching {
    Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(Uri.parse(url), "video/*")
        setPackage(pkg)
    }.run {
        startActivity(this)
    }
}.isSuccess

/**
 * Launch external player for result
 * @param url video url
 * @param pkg package name
 * @param activity activity class name (optional)
 * @param position resume position
 * @param title video title
 * @return true if intent was launched successfully
 */
fun ActivityResultLauncher<Intent>.launchPlayerForResult(
    url: String,
    pkg: String,
    activity: String,
    position: Long,
    title: String,
    fromStart: Boolean
) = runCatching {
    // When activity is given, the intent targets that exact component; otherwise any matching
    // activity in pkg. The position extra is sent only when positive and is narrowed to Int.
    Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(Uri.parse(url), "video/*")
        if (activity.isNotBlank()) {
            setComponent(ComponentName(pkg, activity))
        } else {
            setPackage(pkg)
        }
        if (position > 0) putExtra("position", position.toInt())
        if (title.isNotBlank()) putExtra("title", title)
        if (fromStart) putExtra("from_start", true)
        // Ask the player to return a result
        putExtra("return_result", true)
    }.run {
        this@launchPlayerForResult.launch(this)
    }
}.isSuccess

/**
 * Runs the system ping on the IO dispatcher and returns the average round-trip time from its
 * summary line. It returns -1.0 on any exception or on an unreachable or unknown-host line, and
 * 0.0 if the output ends with neither.
 */
suspend fun ping(url: String): Double = withContext(Dispatchers.IO) {
    runCatching {
        var result = 0.0
        // Number of echo requests to send
        val count = 5

        val processBuilder = ProcessBuilder("ping", "-c $count", url)
        // Error output is merged into the same stream, so host errors are scanned by the same
        // loop.
        processBuilder.redirectErrorStream(true)

        val process = processBuilder.start()

        val reader = BufferedReader(InputStreamReader(process.inputStream))
        var line: String
        while (reader.readLine().also { line = it } != null) {
            // A summary such as "rtt min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms" splits on "/" into
            // seven parts, and part 4 is 2.2, the average.
            if (line.startsWith("rtt ")) {
                val values = line.split("/")
                result = values[4].toDouble()
                break
            }
            if (line.contains("Unreachable") || line.contains("Unknown") || line.contains("%100 packet loss")) {
                result = -1.0
            }
        }

        // Waits for ping to exit before closing the reader; after break, the rest of the output is
        // left unread.
        process.waitFor()
        reader.close()
        result
    }.getOrDefault(-1.0)
}
