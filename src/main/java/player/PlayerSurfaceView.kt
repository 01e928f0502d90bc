/*
 * Stacks a full-size SurfaceView and a controller container, adding the container second so it
 * draws above the video. showController shows the container and reschedules its hiding, so it
 * stays up 5 seconds past the latest click or key.
 */
package player

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout

/**
 * Shows a video and, over it, a controller view that a click or key shows for a few seconds.
 */
class PlayerSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val surfaceView = SurfaceView(context)
    val controllerContainer = FrameLayout(context)
    private val hideController = Runnable { controllerContainer.visibility = View.GONE }

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(controllerContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        controllerContainer.visibility = View.GONE
        isFocusable = true
    }

    fun setController(controller: View) {
        (controller.parent as? FrameLayout)?.removeView(controller)
        controllerContainer.removeAllViews()
        controllerContainer.addView(controller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun showController() {
        controllerContainer.visibility = View.VISIBLE
        removeCallbacks(hideController)
        postDelayed(hideController, 5000)
    }

    override fun performClick(): Boolean {
        showController()
        return super.performClick()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        showController()
        // Showing the controller does not consume the key; the default handling still receives it.
        return super.onKeyDown(keyCode, event)
    }
}
